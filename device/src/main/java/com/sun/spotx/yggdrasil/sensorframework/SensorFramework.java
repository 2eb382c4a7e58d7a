/*
 * Runs the node's one shared framework object, created lazily, which starts services, keeps a
 * table of known sensors and dispatches incoming network events. Construction first loads default
 * and resource properties, then registers the object with the switchboard as a listener for event
 * type 0. It then registers the periodic deflater task, starts the task manager and, on the
 * device, turns the radio off. Incoming events reach handleNodeEvent, which answers announce,
 * notify and metadata requests, asks newly announced nodes for a notification, learns sensors from
 * metadata, and switches radio and sleep mode on configuration events. Properties live in one
 * static table shared by every caller.
 */
package com.sun.spotx.yggdrasil.sensorframework;

import com.sun.spot.peripheral.Spot;
import com.sun.spot.peripheral.ota.OTACommandServer;
import com.sun.spot.peripheral.radio.RadioFactory;
import com.sun.spot.util.IEEEAddress;
import com.sun.spot.util.Properties;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Configuration;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.EventHandler;
import com.sun.spotx.yggdrasil.nodeevent.EventListener;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.nodeevent.MetaData;
import com.sun.spotx.yggdrasil.nodeevent.Notification;
import com.sun.spotx.yggdrasil.nodeevent.Request;
import com.sun.spotx.yggdrasil.nodeevent.Sample;
import com.sun.spotx.yggdrasil.nodeevent.SampleType;
import com.sun.spotx.yggdrasil.sampler.AbsoluteSampler;
import com.sun.spotx.yggdrasil.taskmanager.TaskManager;
import com.sun.spotx.yggdrasil.timesync.GlobalTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SensorFramework implements EventHandler {

   /**
    * Subtype handed to the OTA command server in init, and only when not running on the host.
    */
   private static final byte YGGDRASIL_SUBTYPE = 'Q';
   public static final int STANDARD_PORT = 4;
   private static Logger logger;


   /**
    * Current periodic reporting task. setDeflaterPeriod and transmitInterval disable this instance
    * before registering its replacement.
    */
   private Deflater outboundDeflater;
   private RadioInterval routingInterval;
   private RadioInterval otaInterval;

   /**
    * Single shared announce event, created once in init and reused by every announce() call, which
    * only refreshes its timestamp and destination before sending it.
    */
   private static Event announce = null;

   private static SensorFramework singleton = null;

   private static int sensorCnt = 0;
   private static int controllerCnt = 0;

   /**
    * Evaluated once at class load. It selects host behaviour (client registry, notification value
    * 2) or device behaviour (sink adoption, radio and sleep control) throughout the class.
    */
   public static final boolean isRunningOnHost =
     RadioFactory.isRunningOnHost();

   /**
    * IEEE address of this node's radio, read in init. DATA events are passed on only when their
    * sender equals this value.
    */
   long guid;

   private RequestTable reqTable = null;

    /**
     * Set by addSink. While it is false, a device that receives a notification of value 2 adopts
     * the sender as its sink and replies.
     */
    private boolean hasSink = false;

   // if we are running in interactive mode or normal mode
   private int myMode = 65537;

   private Switchboard switchboard;

   private TaskManager taskmanager;

   private SensorFramework() {
      logger = LoggerFactory.createLogger("SensorFramework");
      System.out.println("setting defaults");
      // Defaults are set before the resource file is read, so any key in the file overwrites them.
      // deflator_interval must stay a parseable integer because Integer.parseInt reads it below.
      setProperty("deflator_interval", "60000");
      setProperty("base_address", "broadcast");
      logger.log("reading properties file from resources",LogLevel.INFO);
      readProperties("/yggdrasil.properties");
      Enumeration keys = myProperties.propertyNames();
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        System.out.println(key + " : " + myProperties.getProperty(key));
      }
      System.out.println("init ...");
      // init must run before the deflater is registered, because it assigns taskmanager and
      // switchboard, which are null until then.
      init();
      outboundDeflater = new Deflater(12, 1, Integer.parseInt(getProperty("deflator_interval")));
      taskmanager.registerTask(outboundDeflater);
      System.out.println(" __   __            _               _        _   _");
      System.out.println(" \\ \\ / /_ _ __ _ __| |_ _ __ _ __(_) | __ __/ | / |");
      System.out.println("  \\ V / _` / _` / _` | '_/ _` (_-< | | \\ V /| | | |");
      System.out.println("   |_|\\__, \\__, \\__,_|_| \\__,_/__/_|_|  \\_(_)_(_)_|");
      System.out.println("      |___/|___/ ");
      taskmanager.start();
      // On the device the radio starts off. Only a CONFIG event of type 65538 turns it back on.
      if (!isRunningOnHost) {
         switchboard.turnRadioOff();
      }
   }

   private void init() {

      if (!isRunningOnHost) {
         OTACommandServer.getInstance().setSubType(YGGDRASIL_SUBTYPE);
      }

      guid = RadioFactory.getRadioPolicyManager().getIEEEAddress();

      reqTable = RequestTable.getInstance();
      if (announce == null) {
         announce = new GenericEvent();
         announce.setType(Event.ANNOUNCE);
      }
      logger.log("Starting services", LogLevel.INFO);
      switchboard = Switchboard.getInstance();
      switchboard.registerNodeEventListener(this, 0);
      taskmanager = TaskManager.getInstance();
   }

    /**
     * Guards against re-entry. synchronized does not block the same thread calling getInstance
     * again from inside the constructor, so this flag turns such recursion into a RuntimeException
     * instead of building a second instance.
     */
    private static boolean inFlight = false;

   public static synchronized SensorFramework getInstance() {
       if (inFlight)
           throw new RuntimeException("recursive call to framework.getInstance");
       
       if (singleton == null) {
           inFlight = true;
           singleton = new SensorFramework();
           inFlight = false;
       }
       return singleton;
   }

   public long getGUID() {
      return guid;
   }


   private void old_init() {


      reqTable = RequestTable.getInstance();

      if (announce == null) {
         announce = new GenericEvent();
         announce.setType(Event.ANNOUNCE);
      }

      logger.log("Starting services", LogLevel.DEBUG);

      outboundDeflater = new Deflater(12, 1, Integer.parseInt(getProperty("deflator_interval")));
      routingInterval = new RadioInterval(12, 1, Integer.parseInt(getProperty("deflator_interval")), 10);
      TaskManager.getInstance().registerTask(outboundDeflater);
      otaInterval = new RadioInterval(12, 0, 86400000, 10);
   }

   /**
    * Set the period for the network reporting
    */
   public void setDeflaterPeriod(int hour, int min, int period) {
      // The period becomes a decimal string, for example 30000 becomes "30000". It is stored so
      // later getProperty("deflator_interval") calls see it, then parsed back for the new
      // Deflater.
      setProperty("deflator_interval", "" + period);
      outboundDeflater.enable(false);
      outboundDeflater = new Deflater(hour, min, Integer.parseInt(getProperty("deflator_interval")));
      TaskManager.getInstance().registerTask(outboundDeflater);
   }

   /**
    * Send event to receiver immediately
    */
   public static void sendImmediately(Event evt, String recv) {
      Switchboard.getInstance().forwardEvent(evt, recv);
   }

   /**
    * Send event to receiver immediately
    */
   public static void sendImmediately(Event evt, long recv) {
      Switchboard.getInstance().forwardEvent(evt, recv);
   }

   /**
    * Keyed by Integer sensor ID from makeSensorKey. Integer keys compare by value, so getSensor
    * finds an entry with a freshly boxed ID.
    */
   Hashtable sensorTable = new Hashtable();

   /**
    * Find the sensor or request the metadata from the sender
    */
   public Sensor findSensor(int ID, long addy) {
      Sensor sensor = getSensor(ID);
      if (sensor == null) {
         requestMetadata(addy);
      }
      return sensor;
   }

   /**
    * Find the sensor or request the metadata from the sender
    */
   public Sensor findSensor(Sample sample) {
      return (findSensor(sample.getSensorID(), sample.getSender()));
   }

   /**
    * Find the sensor in the internal sensor table
    */
   public Sensor getSensor(int ID) {
      Integer key = new Integer(ID);
      return (Sensor)sensorTable.get(key);
   }

   /**
    * Find the sensor in the internal sensor table
    */
   public Sensor getSensor(Sample sample) {
      return (getSensor(sample.getSensorID()));
   }

   /**
    * overide this function to process incoming network data
    */
   public void handleNodeEvent(Event evt) {
      switch (evt.getType()) {
      case Event.REQUEST:
         Request req;
         // Events may arrive as a plain Event. Wrapping one in Request exposes which event type
         // the sender is asking for.
         if (evt instanceof Request) {
            req = (Request)evt;
         }
         else {
            req = new Request(evt);
         }
         switch (req.getRequest()) {
         case Event.ANNOUNCE:
            logger.log("Got ANNOUNCE REQUEST from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
            announce();
            break;
         case Event.NOTIFY:
            logger.log("Got NOTIFY REQUEST from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
            // The host replies with notification value 2 and a device with 1. A device that
            // receives value 2 from a node it doesn't know treats that node as its sink, as
            // handleNotify shows.
            if (isRunningOnHost) {
               sendNotify(evt, 2);
            } else {
               sendNotify(evt, 1);
            }
            break;
         case Event.METADATA:
            logger.log("Got METADATA REQUEST from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
            // Sends the metadata of every registered sensor, then asks the requester to notify
            // back.
            packMetadata(evt);
            requestNotify(evt);
            break;
         default:
            logger.log("Got UNKNOWN REQUEST of type: " + req.getRequest() + " from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         }
         break;
      case Event.ANNOUNCE:
         logger.log("Got ANNOUNCE EVENT from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         requestNotify(evt);
         break;
      case Event.NOTIFY:
         Notification notify;
         logger.log("Got NOTIFY EVENT from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         if (evt instanceof Notification) {
            notify = (Notification)evt;
         } else {
            notify = new Notification(evt);
         }
         handleNotify(notify);
         break;
      case Event.METADATA:
         logger.log("Got METADATA EVENT from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         processMetadata(evt);
         break;
      case Event.DATA:
         logger.log("Got DATA EVENT from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         // Only DATA events that originate at this node are sent on, with an acknowledgement
         // requested. Events from other nodes are just logged.
         if (evt.getSender() == guid) {
            evt.setFlag(Event.FLAG_REQUEST_ACK);
            Switchboard.getInstance().send(evt);
         } else {
            logger.log("DATA Event is from a different node", LogLevel.DEBUG);

         }
         break;
      case Event.CONFIG:
         Configuration config;
         if (evt instanceof Configuration) {
            config = (Configuration)evt;
         } else {
            config = new Configuration(evt);
         }
         int type = config.getConfigType();
         logger.log("Got CONFIGURATION EVENT from : " + IEEEAddress.toDottedHex(evt.getSender())+" type : "+type, LogLevel.DEBUG);
         switch (type) {
         case 65537:
         case 65538:
            // Repeating the current mode does nothing, so radio and sleep state are only toggled
            // on a real change.
            if (type != myMode) {
               if (type == 65538) {
                  logger.log("going into interactive mode",  LogLevel.DEBUG);
                  Switchboard.getInstance().turnRadioOn();
                  Spot.getInstance().getSleepManager().disableDeepSleep();
               } else {
                  logger.log("going into normal mode",  LogLevel.DEBUG);
                  Switchboard.getInstance().turnRadioOff();
                  Spot.getInstance().getSleepManager().enableDeepSleep();
               }
               myMode = type;
            }
            break;
         case 327681:
             // Config type 327681 resets the global time base from the event's timestamp, with no
             // mode change.
             GlobalTime.setGlobalTimeBase(evt.getTimestamp());
             break;
         default:
            break;
         }
         break;
      default:
         logger.log("Got UNKNOWN EVENT : " + evt.getType() + " : from : " + IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         //unrecognized event -- do nothing
         break;
      }
   }

   /**
    * Dotted-hex addresses of nodes that sent notifications to the host. The contains check keeps
    * each address once.
    */
   Vector clients = new Vector();

   private void registerClient(String addy) {
      if (!clients.contains(addy)) {
         clients.addElement(addy);
      }
   }

   public void listClients() {
      System.out.println("Regisered Clients: " + clients.size());
      for (Enumeration theClients = clients.elements();theClients.hasMoreElements();) {
         String client = (String)theClients.nextElement();
         System.out.println(client);
      }
   }


   Hashtable ackTable = new Hashtable();

    /**
     * handleNotify receives a notify request and responds to it appropriately.
     * @param evt
     */
  private void handleNotify(Notification evt) {
     // On the host a notification only registers the sender as a client. On the device it may
     // adopt a sink and always resets global time from the notification's timestamp.
     if (isRunningOnHost) {
         //register client
         logger.log("REGISTERING new node address "+IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
         registerClient(IEEEAddress.toDottedHex(evt.getSender()));

     }
     else {
         //we're running on the spot we need to handle this notify
         if( !hasSink && evt.getNotification()==2 ) {
            //this spot does not have a sink and we have found one
            //lets register it
            addSink(IEEEAddress.toDottedHex(evt.getSender()));
            //lets respond since we didn't know we had a sink till
            //just this moment
            sendNotify(evt,1);
         }
         //set the time after determining that we aren't running
         //on the host and that this might be our sink!
         GlobalTime.setGlobalTimeBase(evt.getTimestamp());
         logger.log("GLOBAL TIME CHANGED TO "+new Date(GlobalTime.getGlobalTime()),LogLevel.DEBUG);
         // Interrupts the task manager only after the global time base has been replaced.
         TaskManager.getInstance().interrupt();

     }
  }

  /**
   * Overwrites base_address, whose default is "broadcast", and sets hasSink. After that, further
   * value-2 notifications no longer trigger a reply.
   */
  public void addSink( String address, long timeout ) {
      logger.log("REGISTERING new sink address "+address, LogLevel.DEBUG);
      setProperty("base_address",address);
      hasSink = true;
  }

  public void addSink( String host ) {
     addSink(host,0);
  }

    /**
     * sendNotify sends a notify event back to the sender of the inbound event.
     * @param evt
     */
    private void sendNotify(Event evt, int type)
    {
        logger.log("Sending notify to: "+IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
        // The notification is timestamped because the receiving device sets its global time base
        // from that timestamp in handleNotify.
        Event notify = new Notification(type);
        notify.setTimestamp();
        sendImmediately(notify,evt.getSender());
        notify.setDestination(evt.getSender());
        switchboard.outbound(notify);
    }

    /**
     * requestNotify sends a request event asking for the recipient node
     * to send a notify event back.
     * @param evt
     */
   private void requestNotify(Event evt) {
      logger.log("Requesting notify from: "+IEEEAddress.toDottedHex(evt.getSender()), LogLevel.DEBUG);
      // The request table is addressed by the dotted-hex form of the sender's IEEE address, as in
      // requestMetadata.
      reqTable.request(IEEEAddress.toDottedHex(evt.getSender()),Event.NOTIFY);
   }

    public void requestMetadata(long addy) {
        logger.log("Requesting meta data from "+IEEEAddress.toDottedHex(addy), LogLevel.DEBUG);
        reqTable.request(IEEEAddress.toDottedHex(addy),Event.METADATA);
    }

   public Integer makeSensorKey(Sensor sensor) {
      return new Integer(sensor.getID());
   }

   /**
    * The first sensor registered for an ID is kept. A later sensor with the same ID is only logged
    * and never replaces it.
    */
   public void registerSensor(Sensor sensor) {
      if (sensorTable != null && !sensorTable.containsKey(makeSensorKey(sensor))) {
         sensorTable.put(makeSensorKey(sensor), sensor);
         logger.log("Registered new sensor : " + sensor.getName() + "," + sensor.getID(), LogLevel.DEBUG);
      }
      else {
         logger.log("No update to sensor table : "+sensor.getName(), LogLevel.DEBUG);
      }
   }

   protected void packMetadata(Event evt) {
      logger.log("Packing meta data.", LogLevel.DEBUG);
      if (sensorTable != null) {
         Enumeration sensorKey = sensorTable.keys();
         while (sensorKey.hasMoreElements()) {
            Object key = sensorKey.nextElement();
            Sensor theSensor = (Sensor)sensorTable.get(key);
            theSensor.sendMetaData(evt);
         }
      } else {
         logger.log("Failed to retrieve Sensor Table", LogLevel.DEBUG);
      }
   }

   Hashtable invalid_sensors = new Hashtable();

   /**
    * Metadata for one sensor may arrive across several events. Each event builds a new
    * GenericSensor, and if a sensor with the same ID is already held in invalid_sensors, the data
    * is added to that one instead. Once isValid succeeds the sensor is registered and dropped from
    * invalid_sensors, otherwise it stays held. Synchronized so concurrent metadata events are
    * merged one at a time.
    */
   protected synchronized void processMetadata(Event evt) {
      MetaData meta = new MetaData(evt);
      GenericSensor sensor = new GenericSensor();
      sensor.readMetadata(meta);
      // if its currently invalid, add the new data to it and try again
      if (invalid_sensors.containsKey(makeSensorKey(sensor))) {
        sensor = (GenericSensor) invalid_sensors.get(makeSensorKey(sensor));
        sensor.readMetadata(meta);
        logger.log("found existing invalid sensor "+makeSensorKey(sensor),LogLevel.DEBUG);
      }
      if (sensor.isValid()) {
        registerSensor(sensor);
        invalid_sensors.remove(makeSensorKey(sensor));
      }
      else {
        logger.log("putting invalid sensor "+makeSensorKey(sensor),LogLevel.DEBUG);
        invalid_sensors.put(makeSensorKey(sensor),sensor);
      }
   }

   /**
    * Replaces the reporting task with one of period x. Unlike setDeflaterPeriod it leaves the
    * deflator_interval property unchanged and uses 0 instead of 1 as the second argument.
    */
   public void transmitInterval(int x) {
      if (outboundDeflater != null) {
         outboundDeflater.enable(false);
      }
      outboundDeflater = new Deflater(12, 0, x);
      TaskManager.getInstance().registerTask(outboundDeflater);
   }

   /**
    * Static and synchronized because it mutates the one shared announce event. It also depends on
    * init having created that event, so getInstance must have run first.
    */
   public static synchronized void announce() {
      announce.setTimestamp();
      announce.setDestination(65535L);
      Switchboard.getInstance().outbound(announce);
   }

   public void registerNodeEventListener(EventListener listener, int event_type) {
      Switchboard.getInstance().registerNodeEventListener(listener, event_type);
   }

   /**
    * Order matters: user_setup runs before the sensor is registered and sampled. The
    * AbsoluteSampler then reads it every period through the task manager started in the
    * constructor.
    */
   public void scheduleSensor(Sensor sensor, long period) {
      sensor.user_setup();
      registerSensor(sensor);
      taskmanager.registerTask(new AbsoluteSampler(sensor, 12, 0, period));
   }

   /**
    * Takes one trial reading to learn the sample layout: its length, the number of values and the
    * type signature are copied onto the sensor. If the read throws, the stack trace is printed and
    * the sensor is left unchanged.
    */
   public void sleuthSensor(Sensor sensor) {
      SampleType sample_slueth = new SampleType();
      try {
         sensor.read_sample(sample_slueth);
      } catch (IOException ex) {
         ex.printStackTrace();
         return;
      }
      sensor.setExpectedSize(sample_slueth.getLength());
      logger.log("##> computed expected size = " + sample_slueth.getLength(), LogLevel.DEBUG);
      logger.log("##> computed num values    = " + sample_slueth.getNumVals(), LogLevel.DEBUG);
      sample_slueth.printTypes("##> ");
      sensor.setNumberValues(sample_slueth.getNumVals());
      sensor.setValueSignature(sample_slueth.getTypeIndex());
   }

   public void enableFrameworkSensors(int period) {
      scheduleSensor(new YggdrasilStats(), period);
   }

   static Properties myProperties = new Properties();

   /**
    * Returns "" rather than null for a missing key. Callers that pass the result to
    * Integer.parseInt would get a NumberFormatException for a missing numeric key.
    */
   public static String getProperty(String key) {
      return myProperties.containsKey(key) ? myProperties.getProperty(key) : "";
   }

   public static void setProperty(String key, String val) {
      myProperties.setProperty(key, val);
   }

   /**
    * Loads into the shared static table, so file entries override the defaults set earlier. Any
    * exception from opening or loading is only logged as a warning, and the existing values stay
    * in place.
    */
   public void readProperties(String filename) {
      InputStream istream = getClass().getResourceAsStream(filename);
      try {
         myProperties.load(istream);
      } catch (Exception ex) {
        logger.log("unable to read properties file "+filename, LogLevel.WARN);
      } finally {
         try {
            if (istream != null) istream.close();
         } catch (IOException ex) { }
      }
   }

   /**
    * Entry point that forces the framework to be constructed, with all the startup side effects of
    * getInstance.
    */
   public static void initialize() {
      getInstance();
   }

   public void setSink( String host ) {
       addSink(host);
   }


   /**
    * public API to send events from Yggdrasil.
    */
   public static void send(Event evt) {
      // Goes straight to the switchboard's send, the same path handleNodeEvent uses for this
      // node's own DATA events.
      Switchboard.getInstance().send(evt);
      logger.log("send : outbound(evt)",LogLevel.DEBUG);
   }
}
