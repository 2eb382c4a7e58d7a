/*
 * Runs a sensor node that opens a CTP connection and, roughly every ten seconds, sends a packet
 * holding its current parent, ETX, the temperature in Celsius and the averaged light reading. A
 * send listener flashes the LEDs green or red when a send finishes and then clears the shared busy
 * flag. The main loop checks that flag, so at most one send from this loop is outstanding at a
 * time. An intercept listener flashes blue for each intercepted packet. Any exception closes the
 * connection, and the outer loop opens a new one.
 */
package org.evleto;

import com.sun.spot.io.j2me.ctp.CtpConnection;
import com.sun.spot.io.j2me.ctp.CtpInterceptListener;
import com.sun.spot.io.j2me.ctp.CtpPacket;
import com.sun.spot.io.j2me.ctp.CtpSendListener;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.sensorboard.EDemoBoard;
import com.sun.spot.sensorboard.peripheral.ILightSensor;
import com.sun.spot.sensorboard.peripheral.ITemperatureInput;
import com.sun.spot.sensorboard.peripheral.ITriColorLED;
import com.sun.spot.sensorboard.peripheral.LEDColor;
import com.sun.spot.util.Utils;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.evleto.ctp.routing.CtpInfo;

/**
 * The main application. Opens a CTP connection and periodically sends
 * sensor readings over it.
 */
public class StartApplication extends MIDlet {

    private static final LEDColor SEND_DONE_OK_LED_COLOUR   = LEDColor.GREEN;    
    private static final LEDColor SEND_DONE_FAIL_LED_COLOUR = LEDColor.RED;    
    private static final LEDColor FORWARD_LED_COLOUR        = LEDColor.BLUE;

    private static final ITriColorLED[] leds = EDemoBoard.getInstance().getLEDs();
    private static final  int length = leds.length;

    private static final ITemperatureInput tempSensor     = EDemoBoard.getInstance().getADCTemperature();
    private static final ILightSensor      lightSensor    = EDemoBoard.getInstance().getLightSensor();
        
    /**
     * Shared between the main loop and the send callback. It is set just before a send and cleared
     * by sendDone, and also in the finally block so that a reopened connection is not blocked by a
     * send that never completed.
     */
    private static boolean busy;
    
    
    /**
     * Flash the LEDs for 100ms
     * 
     * @param colour the colour to flash the LEDs in
     */
    private void flashLeds(LEDColor colour) {

    	for (int i = 0; i < length; i++) {
            leds[i].setColor(colour);
            leds[i].setOn();
        }
        
        // Blocks the calling thread for 100 ms, including when it is called from the listener
        // callbacks.
        Utils.sleep(100);
        
        for (int i = 0; i < length; i++) {
            leds[i].setOff();
        }     
    }
    
    protected void startApp() throws MIDletStateChangeException {

        // Switch the receiver on and report the radio state
        RadioFactory.getRadioPolicyManager().setRxOn(true);
        if(RadioFactory.getRadioPolicyManager().isRadioReceiverOn())
        {
        	System.out.println(">>>>> RADIO IS ON, PAN ID: " + RadioFactory.getRadioPolicyManager().getPanId() + ", CHANNEL #: " + RadioFactory.getRadioPolicyManager().getChannelNumber());
        }
        else
        {
        	System.out.println(">>>>> RADIO IS OFF, PAN ID: " + RadioFactory.getRadioPolicyManager().getPanId() + ", CHANNEL #: " + RadioFactory.getRadioPolicyManager().getChannelNumber());
        }

        CtpConnection conn = null;

        busy = false;
        
        // Retries forever: each failure falls through to the catch, and the next pass opens a
        // fresh connection and registers fresh listeners.
        while(true)
        {
        	try
	        {
	            // The URL carries no "root" prefix and no client id, so the node opens as a
	            // non-root client.
	            conn = (CtpConnection) Connector.open("ctp://");	        
		        // One packet of the maximum length is allocated per connection and reused on every
		        // send through reset().
		        final CtpPacket packet = (CtpPacket)conn.newDatagram(conn.getMaximumLength());

		        final CtpInfo info   = conn.getCtpInfo();
		        
		        // When a send is done, if it failed then flash red leds, else flash green
		        conn.addSendListener(new CtpSendListener() {
		        	
		            public void sendDone(CtpPacket packet, boolean result) {
		            	
		                if (result) 
		                {
		                	// Success
		                    flashLeds(SEND_DONE_OK_LED_COLOUR);
		                } 
		                else 
		                {
		                	// Fail
		                    flashLeds(SEND_DONE_FAIL_LED_COLOUR);
		                }
		                
		                // The send is done, so reset the busy flag
		                busy = false;
		            }
		        });

		        // When a packet is forwarded flash the blue lights
		        conn.addInterceptListener(new CtpInterceptListener() {

		        	public boolean forward(CtpPacket packet) {
		        		
	                    flashLeds(FORWARD_LED_COLOUR);
	                    
	                    // Always returns true, whatever the packet holds.
	                    return true;
		        	}
		        });

		        int seqno = 0;
		        
		        while(true)
		        {
		        	if(!busy)
		        	{
		        		System.out.println("NOT BUSY");
		        		busy = true;
		        		
				        // Send data to the current parent
		                packet.reset();        
		                
		                // Payload layout: 8-byte parent, 4-byte ETX, 8-byte double temperature and
		                // 4-byte light value, 24 bytes in all.
		                packet.writeLong(info.getParent());
		                packet.writeInt(info.getEtx());

		                // Temperature and light sensor values
		                packet.writeDouble(tempSensor.getCelsius());
		                packet.writeInt(lightSensor.getAverageValue());

		                conn.send(packet);
		        	}
		        	else
		        	{
		        		// The previous send has not yet reported done, so this round sends nothing
		        		// and waits for the next wake-up.
		        		System.out.println("BUSY");
		        	}

                    // Sleep
					Thread.sleep(10240);
		        }		        
            }
            catch(Exception ex)
            {
            	ex.printStackTrace();
            	
            	if (conn != null)
            	{
            		// conn can be null only if Connector.open itself threw on the first pass; on
            		// later passes it still holds the previous connection.
            		conn.close();
            	}
            }
        	finally
        	{
				busy = false;
        	}
        } 
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException { }
}
