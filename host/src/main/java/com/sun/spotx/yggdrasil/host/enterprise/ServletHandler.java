package com.sun.spotx.yggdrasil.host.enterprise;

import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.MetaData;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.sensorframework.GenericSensor;
import com.sun.spotx.yggdrasil.sensorframework.Sensor;
import com.sun.spotx.yggdrasil.sensorframework.SensorFramework;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Forwards node events to the gateway servlet by HTTP POST. Each send opens its own connection and
 * closes it when the exchange is done.
 */
public class ServletHandler implements EventHandler {

  private String GATEWAY_SERVLET="http://gateway.example:8080/gateway/rocket";
  private HttpURLConnection conn=null;
  private DataOutputStream dos=null;
  private DataInputStream din=null;


  public ServletHandler() {
  }

  public ServletHandler(String url){
    this.GATEWAY_SERVLET=url;
  }

  public void init() {
    try {

      // connect to rocket to open a sunspot gateway connection
      URL servlet=new URL(GATEWAY_SERVLET);
      // Every call replaces conn. If connecting fails, the error is only printed, so the
      // getOutputStream call in addData then throws inside its own try.
      conn= (HttpURLConnection) servlet.openConnection();
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setUseCaches(false);
      conn.setDefaultUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/binary");
      conn.setRequestProperty("Accept","application/binary");
      conn.connect();

    } catch (Exception e) {
      System.out.println("ServletHandler could not connect to Database");
    }
  }

  public void close() {
    try {
      // Each stream is null-checked because a failed exchange may never have opened it. Any
      // exception while closing is swallowed.
      if (din!=null) din.close();
      if (conn!=null) conn.disconnect();
      if (dos!=null) dos.close();
    } catch (Exception exp) { }
  }


  /**
   * Returns -1 without contacting the gateway for events that are neither DATA nor METADATA.
   * Otherwise it returns the first int the gateway replies, or 0 if the exchange throws first.
   */
  public int addData(Event evt) {
    int result=0;
    int dataType=0;
    // wrap evt as a Sample
    Sample devt=new Sample(evt);

    // DATA goes out as dataType 1 and METADATA as dataType 2. Other types leave dataType at 0.
    switch(devt.getType()){
      case Event.DATA:
        System.out.println("\n*************************************************");
        System.out.println("******************* ADD DATA ********************");
        System.out.println("*************************************************");
        msg("DATA : " + devt.toString());
        dataType=1;
        break;
      case Event.METADATA:
        System.out.println("\n*************************************************");
        System.out.println("******************* ADD METADATA ****************");
        System.out.println("*************************************************");
        msg("METADATA : " + devt.toString());
        dataType=2;
        break;
      default:
        break;
    }

    // attempt to send data to servlet gateway
    if (dataType>0) {

      try {
        // init the connection
        this.init();
        msg("finished init...");

        // open a data output stream to write data
        dos=new DataOutputStream(conn.getOutputStream());

        // write type and data
        dos.writeInt(dataType);
        // Request body is int dataType, int length, then the payload. For example, a 12-byte
        // payload sends 4 + 4 + 12 = 20 bytes.
        byte[] data=devt.serialize();
        dos.writeInt(data.length);
        dos.write(data);
        dos.flush();
        msg("sent data...");

        // read response
        din=new DataInputStream(conn.getInputStream());
        result=din.readInt();
        msg("response code = " + result);
        if (result==1) {
          System.out.println("success!");
          // A second int is read only after code 1. A value of -5 there asks for this sensor's
          // metadata.
          int needMeta= din.readInt();
          if(needMeta == -5){
              System.out.println("we need meta data");
              //lets find out what to send
              Sensor foundSensor = SensorFramework.getInstance().findSensor(devt);
              //Check to see what we found
              if(foundSensor != null){
                  System.out.println("we found the meta and are adding it to the server");
                  // The nested call runs its own init and close on the same fields, so this
                  // exchange is closed first; the outer finally then calls close again.
                  close();
                  addData(writeMetaData(foundSensor));
              }
          }
        } else if (result==-1) System.out.println("SERVER_ERROR_RESPONSE");
        else if (result==-2) System.out.println("OPERATION_ERROR_RESPONSE");
        else if (result==-3) System.out.println("INVALID_COMMAND_RESPONSE");
        else if (result==-4) System.out.println("INVALID_BODY_RESPONSE");
        else if (result==-5) System.out.println("REQUEST_META_DATA");

      } catch (Exception exp) {
        msg("addData() Exception " + exp);
        exp.printStackTrace();
      } finally {
        // Runs after both success and exception, so the connection never outlives one exchange.
        close();
        } // end of try/catch/finally
      } else {
        return -1;
      }//end of if data type

    return result;
  } // end of addData(Event)

  public void registerNodeEventListener(EventListener listener,int eventType) {
  throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Synchronized so that two events cannot interleave on the shared conn, dos and din fields. Only
   * DATA is forwarded, and exceptions are printed rather than passed to the caller.
   */
  public synchronized void handleNodeEvent(Event evt) {
    try{
    switch(evt.getType()) {
      case Event.DATA:
        msg("DATA : " + evt.toString());
        addData(evt);
        break;

      default:
        break;
        } // end of switch
      }catch(Exception e){
          e.printStackTrace();
      }
  }

  /**
   * Write order must match readMetaData field for field: name, description, setup time, value
   * count, then one block per value. Returns null if any write fails.
   */
  public Event writeMetaData(Sensor sensor){
      MetaData meta = new MetaData();

      try{
            //write the name of the sensor
            meta.writeUTF(sensor.getName());
            //Write the Description of the sensor
            meta.writeUTF(sensor.getDescription());
            meta.writeInt(sensor.getSetupTime());
            meta.writeInt(sensor.getNumberValues());

            for(int i = 0; i < sensor.getNumberValues(); i++){
                meta.writeUTF(sensor.getValueName(i));
                meta.writeInt(sensor.getValueSignature(i));
                meta.writeUTF(sensor.getValueUnit(i));
                meta.writeDouble(sensor.getValueMin(i));
                meta.writeDouble(sensor.getValueMax(i));
                meta.writeDouble(sensor.getValueAccuracy(i));
                meta.writeDouble(sensor.getValueCalibration(i));
            }

            return meta;

        }catch(IOException ex){
            System.out.println("Failed to write values to Meta Event.  Buzz kill level 4");
            return null;
        }
  }

  /**
   * Inverse of writeMetaData, reading in the same order. The value count read here sets how many
   * per-value blocks follow. Returns null on IOException.
   */
  public static Sensor readMetaData(MetaData meta){
      GenericSensor gSensor = new GenericSensor();
      try{
          //Read in the name of the sensor
          gSensor.setName(meta.readUTF());
          //Read in the description of the sensor
          gSensor.setDescription(meta.readUTF());
          gSensor.setSetupTime(meta.readInt());
          gSensor.setNumberValues(meta.readInt());

          for(int i = 0; i <gSensor.getNumberValues(); i++){
              gSensor.setValueName(i, meta.readUTF());
              gSensor.setValueSignature(i, meta.readInt());
              gSensor.setValueUnit(i, meta.readUTF());
              gSensor.setValueMin(i, meta.readDouble());
              gSensor.setValueMax(i, meta.readDouble());
              gSensor.setValueAccuracy(i, meta.readDouble());
              gSensor.setValueCalibration(i, meta.readDouble());
          }

          return gSensor;

      }catch(IOException ex){
          ex.printStackTrace();
          return null;
      }
  }
 
  public void msg(String txt) {
    System.out.println("[EJBHandler] " + txt);
  }


}// end of class
