package com.sun.spotx.yggdrasil.host.shell;

import com.sun.spot.util.IEEEAddress;
import com.sun.spotx.yggdrasil.host.enterprise.ServletHandler;
import com.sun.spotx.yggdrasil.host.prettyprint.PrettyPrintHandler;
import com.sun.spotx.yggdrasil.host.util.TimeMinder;
import com.sun.spotx.yggdrasil.logging.ConsoleLogHandler;
import com.sun.spotx.yggdrasil.logging.LogLevel;
import com.sun.spotx.yggdrasil.logging.Logger;
import com.sun.spotx.yggdrasil.logging.LoggerFactory;
import com.sun.spotx.yggdrasil.nodeevent.Event;
import com.sun.spotx.yggdrasil.nodeevent.GenericEvent;
import com.sun.spotx.yggdrasil.sensorframework.SensorFramework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Reads commands from standard input on its own thread until "exit" or "quit" is typed.
 */
public class Shell extends Thread {



    /**
     * Command constants.
     */
    private static final int SAMPLES = 1;
    private static final int VIEW = 2;


    private boolean done = false;


    private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    private static Logger logger;

    private static Shell shell;

    /**
     * The logger must be set before the thread starts, because run logs at once. The framework
     * must also be initialised before any command calls getInstance.
     */
    public static void initialize() {
        logger = LoggerFactory.createLogger(Shell.class.getName());
        SensorFramework.initialize();
        shell = new Shell();
        shell.start();
    }

    /**
     * Starts the host: console logging, the shell, and the listeners that print node events and
     * keep node clocks; given a gateway URL, data events are also forwarded to it. Exits with the
     * shell.
     */
    public static void main(String[] args) throws InterruptedException {
        LoggerFactory.enableDefaultLogging();
        ConsoleLogHandler console = new ConsoleLogHandler();
        console.setLoggingLevel(LogLevel.ALL);
        LoggerFactory.createLogger(Shell.class.getName()).addHandler(console);
        initialize();
        SensorFramework.getInstance().registerNodeEventListener(new PrettyPrintHandler(), 0);
        SensorFramework.getInstance().registerNodeEventListener(new TimeMinder(), 0);
        if (args.length > 0) {
            SensorFramework.getInstance().registerNodeEventListener(new ServletHandler(args[0]), 0);
        }
        shell.join();
        System.exit(0);
    }



    public void Shell() {
    }




    public void run() {
        String str = null;
        String cmd = null;
        String param = null;
        String [] theTokens = new String[10];
        StringTokenizer st = null;
        logger.log("Please press ENTER to kick - start Emmu", LogLevel.DEBUG);
        while (!done) {
            try {
                logger.log("", LogLevel.DEBUG);
                //reset the string
                str = "HELP";
                cmd = "HELP";
                param = "HELP";
                // A fresh array is needed on every pass. Otherwise a token from an earlier line
                // would survive as the param: "meta X" followed by a bare "meta" would reuse X.
                theTokens = new String[10];
                try {
                    str = stdin.readLine();
                    logger.log("str : " + str, LogLevel.DEBUG);
                } catch (IOException ex) {
                    logger.log("Could not read line", LogLevel.DEBUG);
                }
                // End of input ends the shell like exit.
                if (str == null) {
                    done = true;
                    continue;
                }
                // If the read failed, str still holds the "HELP" default set above.
                st = new StringTokenizer(str);
                //How many params do we have?
                int tokens = st.countTokens();
                //loop over each word; words past the tenth are ignored
                for (int i = 0; i < tokens && i < theTokens.length; i++) {
                    //put it into the array
                    theTokens[i] = st.nextToken();
                }

                //get the command
                cmd = theTokens[0];
                //get the params
                param = theTokens[1];

                
                //Now execute the command or parameterized variable
                if (cmd.contains("announce")) {
                    // Matching is by substring and is case-sensitive, so only lowercase words are
                    // recognised. The checks are not exclusive, so one word can run several
                    // commands.
                    anncCmd();
                }

                if (cmd.contains("meta")) {
                    metCmd(param);
                }

                if (cmd.contains("notify")) {
                    notifyCmd(param);
                }

                if (cmd.contains("ls")) {
                    SensorFramework.getInstance().listClients();
                }

                if (cmd.contains("exit") || cmd.contains("quit")) {
                    logger.log("Emmu Shell Reconstructing : Goodbye", LogLevel.DEBUG);
                    // Setting done lets the remaining checks for this line run first. The loop and
                    // the thread then end.
                    done = true;
                }
                if (cmd.contains("help")) {
                    helpCmd(param);
                }
                //missing command or parameter leaves a null behind; skip the line
            } catch (java.lang.NullPointerException nex) {
            } catch (IllegalArgumentException iex) {
                // meta and notify take a dotted hex address
                logger.log("Not an address: " + param, LogLevel.DEBUG);
            }
        }
    }

    /**
     * The address must be in the dotted hex form that IEEEAddress.toLong parses.
     */
    private void metCmd(String addy) {
        logger.log("cmd: META " + addy, LogLevel.DEBUG);
        SensorFramework.getInstance().requestMetadata(IEEEAddress.toLong(addy));
    }

    private void anncCmd() {
        SensorFramework.getInstance();
        SensorFramework.announce();
    }

    private void notifyCmd(String addy) {
        logger.log("cmd: NOTIFY " + addy, LogLevel.DEBUG);
        Event evt = new GenericEvent();
        evt.setType(Event.NOTIFY);
        evt.setDestination(IEEEAddress.toLong(addy));
        SensorFramework.send(evt);
    }
    /**
     * Displays the help specified by the second parameter to the
     * command, or if no second parameter, displays a list of
     * commands.
     *
     * @param param Command for which to display help
     */
    private void helpCmd(String param) {
        // param is null when "help" is typed alone. Otherwise the first uppercase name found
        // inside param wins.
        if(param == null) {
            logger.log("Commands: HELP, LS, ERROR", LogLevel.DEBUG);
        }
        else {
            if(param.contains("HELP")) {
                logger.log("The help command: HELP [COMMAND]", LogLevel.DEBUG);
            }
            else if(param.contains("LS")) {
                logger.log("Lists the IEEE Address' of the SPOTS the Host has received packets from.", LogLevel.DEBUG);
            }
            else if(param.contains("ERROR")) {
                logger.log("Displays packet error stats between the Host and SPOT", LogLevel.DEBUG);
                logger.log("SYNTAX: ERROR [IEEE Address]", LogLevel.DEBUG);
            }
            else if(param.contains("EXIT") || param.contains("QUIT")) {
                logger.log("Exits the shell", LogLevel.DEBUG);
            }
            else {
                logger.log("Unkown command: "+param, LogLevel.DEBUG);
            }
        }
    }
}
