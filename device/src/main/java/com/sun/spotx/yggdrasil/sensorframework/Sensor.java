/*
 * Base class for a sensor that describes each of its measured values (name, unit, range,
 * signature, accuracy, calibration) in parallel arrays sized by setNumberValues, and moves samples
 * and metadata through SensorFramework. The public constructor registers the sensor with the
 * framework. sample() builds a Sample, passes it to the writeSample hook, then timestamps and
 * forwards it. packMetaData writes one MetaData per value in a fixed field order, and readMetadata
 * reads that same order back into a sensor. getID derives the ID lazily from the name and value
 * definitions and caches it.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventFactory;
import com.sun.spotx.yggdrasil.nodeevent.MetaData;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.nodeevent.SampleType;
import com.sun.spotx.yggdrasil.util.SHA1HashGenerator;

import java.io.IOException;

public abstract class Sensor {

    /**
     * Zero means no ID has been set or derived yet; getID treats it as the trigger to compute one.
     */
    protected int                 sensorID       = 0;
    protected String              name           = "unknown";
    protected String              tableName      = "unknown";
    protected String              description    = "no description available";
    protected int                 setupTime      = 0;
    protected String[]            valueName      = { "unknown" };
    protected int[]               valueSignature = { 4 };
    protected String[]            valueUnit      = { "unknown" };
    protected double[]            valueMin       = { 0.0 };
    protected double[]            valueMax       = { 0.0 };
    protected double[]            valueAccuracy  = { 0.0 };
    protected double[]            valueCalibration  = { 0.0 };
    protected boolean             onDevice       = false;
    /**
     * Stays -1 unless a caller sets it through setExpectedSize.
     */
    protected int                 expectedSize   = -1;
    /**
     * Starts at -1, so every index check fails until setNumberValues runs. The first call with any
     * count of zero or more then allocates fresh arrays.
     */
    protected int                 valueSize      = -1;
    private Logger                logger;

    /**
     * No name is set and the sensor is not registered with the framework, so onDevice stays false.
     */
    protected Sensor() {
	logger = LoggerFactory.createLogger("Sensor");
    }
    
    public Sensor(String name) {
        logger = LoggerFactory.createLogger("Sensor");
        this.setName(name);
        try {
            // RadioFactory is only reachable where the radio classes exist. When they are missing,
            // the NoClassDefFoundError is caught and onDevice keeps its false default.
            if (!RadioFactory.isRunningOnHost()) {
                onDevice = true;
            }
        } catch (NoClassDefFoundError errr) {
            // radio classes are unavailable, so this is not running on a device
        }
        // Registration happens before any subclass constructor body runs, so the framework sees
        // only the name and the field defaults at this point.
        SensorFramework.getInstance().sleuthSensor(this);
    }

    public void power_on() {
    }

    public void user_setup() {
        initialize();
    }

    public void sample() throws IOException {
        // Order matters: writeSample fills the packed sample before sendSample stamps the time and
        // hands it on.
        Sample sample = createSample();
        writeSample(sample);
        sendSample(sample);
    }

    public void read_sample(Sample evt) throws IOException {
        readSample(evt);
    }

    public void power_off() {
    }

    
    public void initialize() {
    }

    public void writeSample(Sample evt) throws IOException {
    }

    public void readSample(Sample evt) throws IOException {
    }

    public Sample createSample() {
        Sample sample = EventFactory.getInstance().newSample(this);
        sample.setSensorID(getID());
        sample.setSender(SensorFramework.getInstance().getGUID());
        sample.setFlag(Event.FLAG_REQUEST_ACK);
        try {
            // A packing failure is only printed, and the sample is still returned.
            sample.pack();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sample;
    }

    public void sendSample(Sample sample) {
        // The timestamp marks the send time, not the moment createSample built the event.
        sample.setTimestamp();
        SensorFramework.getInstance().handleNodeEvent(sample);
    }

    public void sendMetaData(Event evt) {
        MetaData[] meta = packMetaData(evt);
        if (null == meta) {
            logger.log("Failed packing MetaData", LogLevel.ERROR);
        } 
        // This loop sends valueSize entries, one per value, from the array packMetaData built.
        for (int i = 0; i < valueSize; i++) {
	  SensorFramework.send(meta[i]);
        }        
    }

    public MetaData[] packMetaData(Event evt) {

         // One MetaData per value is created, each repeating the sensor-level fields followed by
         // that value's own fields. For a sensor with two values, meta[0] carries column 0 and
         // meta[1] carries column 1.
         MetaData[] meta = new MetaData[valueSize];        
         for (int i = 0; i < valueSize; i++) { 
            try {
                meta[i] = new MetaData();
                meta[i].writeInt(this.getID());
                meta[i].writeUTF(this.getName());
                meta[i].writeUTF(this.getDescription());
                meta[i].writeInt(this.getSetupTime());
                meta[i].writeUTF(this.getTableName());
                meta[i].writeInt(this.getNumberValues());
                meta[i].writeInt(i);
                meta[i].writeUTF(this.getValueUnit(i));
                meta[i].writeDouble(this.getValueMin(i));
                meta[i].writeDouble(this.getValueMax(i));
                meta[i].writeUTF(this.getValueName(i));
                meta[i].writeInt(this.getValueSignature(i));
                // Each entry is addressed back to the sender of the request event.
                meta[i].setDestination(evt.getSender());
                
            } catch (IOException ex) {
                // The entry stays in the array even if only some fields were written before the
                // failure.
                logger.log("Failed to write values to Meta Event.", LogLevel.ERROR);
            }  
        }
        return meta;
    }

    public void readMetadata(MetaData meta) {
        
        try {
            // Fields are read in the same order packMetaData wrote them.
            meta.resetRead();
            this.setID(meta.readInt());
            this.setName(meta.readUTF());
            this.setDescription(meta.readUTF());
            this.setSetupTime(meta.readInt());
            this.setTableName(meta.readUTF());
            int numberValues = meta.readInt();
            if (numberValues < 0) {
                throw new IOException("Invalid number of sensor values: " + numberValues);
            }
            // The arrays are only reallocated when the count changes. Several entries of the same
            // sensor therefore fill their own columns without erasing the columns read earlier.
            this.setNumberValues(numberValues);

            int column = meta.readInt();
            if (column < 0 || column >= numberValues) {
                throw new IOException("Invalid sensor value index: " + column);
            }
            this.setValueUnit(column, meta.readUTF());
            this.setValueMinMax(column, meta.readDouble(), meta.readDouble());
            this.setValueName(column, meta.readUTF());
            this.setValueSignature(column, meta.readInt());

        } catch (IOException ex) {
	    // Any fields read before the failure remain set on this sensor.
	    ex.printStackTrace();
        }
    }


    /**
     * Each call fills the next column given by sensorCount. setNumberValues must already have made
     * room for that column, or checkNumVal throws.
     */
    protected void addSensorValue(String name, String unitName, double minRange, double maxRange,
			      double accuracy,double calibration) {
	setValueName(sensorCount,name);
	setValueUnit(sensorCount,unitName);
	setValueMin(sensorCount,minRange);
	setValueMax(sensorCount,maxRange);
        setValueAccuracy(sensorCount,accuracy);
        setValueCalibration(sensorCount,calibration);
	sensorCount++;
    }

    /**
     * Counts the columns filled so far; setNumberValues does not reset it.
     */
    private int sensorCount = 0;

    public int getID() {
        if (sensorID == 0) {
	  // derive the ID from the sensor name and its value definitions
	  String key = name;
	  // The loop runs over the length of the valueName array, not over valueSize. For example,
	  // name "T" with one value "temp", unit "C" and signature 4 gives the key "TtempC4", which is
	  // then hashed.
	  for (int i = 0; i < this.valueName.length; i++) {
            key += valueName[i] + valueUnit[i]+valueSignature[i];
          }
	  // If the hash itself is zero, it is computed again on the next call.
	  sensorID = SHA1HashGenerator.getHash(key);
        }
        return sensorID;
    }

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        // Built from the name and ID; the tableName field is ignored. For example, name "light"
        // with ID 0x1a2b gives "SENSORDATA_LIGHT_1A2B". A negative ID prints as eight hex digits,
        // since toHexString treats it as unsigned.
        return "SENSORDATA_" + (getName() + "_" + Integer.toHexString(getID())).toUpperCase();
    }

    public void setDescription(String n) {
        description = n;
    }

    public String getDescription() {
        return description;
    }

    public int getSetupTime() {
        return setupTime;
    }

    public void setSetupTime(int t) {
        setupTime = t;
    }

    public void setNumberValues(int n) {
        // Names and units are reset to "unknown" and the numeric arrays to zero, which makes
        // isValid false until every name is replaced.
        if (valueSize != n) {
            valueSize = n;
            valueName = new String[n];
            valueSignature = new int[n];
            valueUnit = new String[n];
            valueMin = new double[n];
            valueMax = new double[n];
	    valueAccuracy = new double[n];
            valueCalibration = new double[n];
            for (int i = 0; i < valueSize; i++) {
                valueName[i] = "unknown";
                valueUnit[i] = "unknown";
            }
        }
    }

    public int getNumberValues() {
        return valueSize;
    }

    public void setValueName(int i, String s) {
        checkNumVal(i);
        valueName[i] = s;
    }
    
    /**
     * Replaces the whole array without changing valueSize, so index checks still use the old
     * count.
     */
    public void setValueName(String[] s) {
        valueName = s;
    }

    public String getValueName(int i) {
        // This getter has no checkNumVal call, so a bad index surfaces as an array bounds
        // exception.
        return valueName[i];
    }

    public void setValueSignature(int i, int val) {
        checkNumVal(i);
        valueSignature[i] = val;
    }
    
    public void setValueSignature(int[] val) {
        valueSignature = val;
    }

    public int getValueSignature(int i) {
        checkNumVal(i);
        return valueSignature[i];
    }

    public String getValueSignatureString(int i) {
        checkNumVal(i);
        // SampleType.getType turns the numeric signature into its textual type.
        return SampleType.getType(valueSignature[i]);
    }

    public String getValueUnit(int i) {
        checkNumVal(i);
        return valueUnit[i];
    }
    
    public void setValueUnit(int i, String n) {
        checkNumVal(i);
        valueUnit[i] = n;
    }

    public void setValueUnit(String[] n) {
        valueUnit = n;
    }
    
    public double getValueMin(int i) {
        checkNumVal(i);
        return valueMin[i];
    }

    public void setValueMin(int i, double min) {
        checkNumVal(i);
        valueMin[i] = min;
    }
    
    public void setValueMin(double[] min) {
        valueMin = min;
    }
    
    public double getValueMax(int i) {
        checkNumVal(i);
        return valueMax[i];
    }

    public void setValueMax(int i, double max) {
        checkNumVal(i);
        valueMax[i] = max;
    }
    
    public void setValueMax(double[] max) {
        valueMax = max;
    }
    
    public void setValueMinMax(int i, double min, double max) {
        checkNumVal(i);
        valueMin[i] = min;
        valueMax[i] = max;
    }

    public double getValueAccuracy(int i) {
	checkNumVal(i);
	return valueAccuracy[i];
    }

    public void setValueAccuracy(int i, double n) {
	checkNumVal(i);
	valueAccuracy[i] = n;
    }

    public void setValueAccuracy(double[] n) {
        valueAccuracy = n;
    }
    
    public double getValueCalibration(int i) {
        checkNumVal(i);
        return valueCalibration[i];
    }
    
    public void setValueCalibration(int i, double n) {
        checkNumVal(i);
        valueCalibration[i] = n;
    }
    
    public void setValueCalibration(double[] n) {
        valueCalibration = n;
    }

    private void checkNumVal(int i) {
        // The bound is valueSize, not the array length; the two can differ after one of the
        // whole-array setters.
        if (i < 0 || i >= this.getNumberValues()) {
	  throw new IllegalArgumentException("No such sensor value: " + i);
        }
    }

    public boolean isValid() {
        // With valueSize at -1 or 0 the loop does not run, so the sensor counts as valid.
        for (int x = 0; x < valueSize; x++) {
            if (valueName[x].equals("unknown")) {
                return false;
            }
        }
        return true;
    }

    public boolean isOnDevice() {
        return onDevice;
    }

    public void setOnDevice(boolean onDevice) {
        this.onDevice = onDevice;
    }

    public int getExpectedSize() 
    {
	return expectedSize;
    }

    public void setExpectedSize(int val)
    {
	expectedSize = val;
    }
    
    public String toString() {
        String result = "*********** SENSOR TOSTRING ****************\n";
        result += "name : " + name + "\n";
        // Reads the fields directly, so the ID shows 0 and the table name shows the stored field
        // if getID and setTableName have not run.
        result += "ID : " + sensorID + "\n";
        result += "desc : " + description + "\n";
        result += "setupTime : " + setupTime + "\n";
        result += "tableName" + tableName + "\n";
        result += "num values" + valueSize + "\n";
        for (int i = 0; i < valueSize; i++) {
            result += "value name " + i + " : " + getValueName(i) + "\n";
            result += "value signature " + i + " : " + getValueSignature(i) + "\n";
            result += "value unit " + i + " : " + getValueUnit(i) + "\n";
            result += "value min " + i + " : " + getValueMin(i) + "\n";
            result += "value max " + i + " : " + getValueMax(i) + "\n";
	    result += "value accuracy " + i + " : " + getValueAccuracy(i) + "\n";
            result += "value calibration " + i + " : " + getValueCalibration(i) + "\n";
        }
        result += "*******************************************\n";
	return result;
    }

    public void printMetadata() {
        // Prints the same fields in the same order as packMetaData, except for the ID.
        System.out.println("#> " + this.getName());
        System.out.println(this.getDescription());
        System.out.println(this.getSetupTime());
        System.out.println(this.getTableName());
        System.out.println(this.getNumberValues());
        for (int i = 0; i < valueSize; i++) {
            System.out.println(":: value " + i);
            System.out.println(this.getValueUnit(i));
            System.out.println(this.getValueMin(i));
            System.out.println(this.getValueMax(i));
            System.out.println(this.getValueName(i));
            System.out.println(this.getValueType(i));
            System.out.println(":::::::::");
        }
    }

    public void setColumnNames(String[] n) {
        this.setValueName(n);
    }

    public void setColumnName(int i, String s) {
        this.setValueName(i, s);
    }

    public String getColumnName(int i) {
        return this.getValueName(i);
    }

    public void setTableName(String t) {
        tableName = t;
    }

    public int generateID() {
        return this.getID();
    }

    public void setID(int id) {
        sensorID = id;
    }

    /**
     * Alias that reads the setup time.
     */
    public int getReadyTime() {
        return this.getSetupTime();
    }

    public void setReadyTime(int t) {
        setSetupTime(t);
    }

    public String getValueUnits(int i) {
        return getValueUnit(i);
    }

    public void setValueUnits(int i, String n) {
        setValueUnit(i, n);
    }

    public float getValueFMin(int i) {
        // Returns zero for every index; the stored minimum is not read.
        return (float) 0;
    }

    public float getValueFMax(int i) {
        return (float) 0;
    }

    public void setValueType(int i, int val) {
        this.setValueSignature(i, val);
    }

    public int getValueType(int i) {
        return this.getValueSignature(i);
    }

    /**
     * Calls with float arguments bind to this overload rather than the double one, and the body
     * stores nothing.
     */
    public void setValueMinMax(int i, float fmin, float fmax) {
        
    }

   
}
