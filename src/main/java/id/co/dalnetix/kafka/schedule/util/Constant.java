package id.co.dalnetix.kafka.schedule.util;

public class Constant {
    /**
     * Default ports 2181 and 9092 for ZooKeeper and Kafka.
     */
    public static Integer ZOOKEEPER_PORT = 2181;
    public static Integer KAFKA_PORT = 9092;

    public static String ZOOKEEPER_SERVICE = "zookeeper";
    public static String KAFKA_SERVICE = "kafka";

    /**
     * Array elements are captured when the class initializes, so reassigning ZOOKEEPER_SERVICE or
     * KAFKA_SERVICE later does not change these commands; the fields are also mutable, not final.
     */
    public static String[] ZOOKEEPER_NSSM_CMD_STOP = {"sc", "stop", ZOOKEEPER_SERVICE};
    public static String[] ZOOKEEPER_NSSM_CMD_START = {"sc", "start", ZOOKEEPER_SERVICE};

    public static String[] KAFKA_NSSM_CMD_STOP = {"sc", "stop", KAFKA_SERVICE};
    public static String[] KAFKA_NSSM_CMD_START = {"sc", "start", KAFKA_SERVICE};

    /**
     * A ZooKeeper log line containing this text, which ZooKeeper prints for each port probe (at WARN or
     * INFO, by version), is left out of the log; logging it would probe again.
     */
    public static String ZOOKEEPER_WARN_EXCLUDE = "Unable to read additional data from client";

    public static String ZOOKEEPER_DIRECT_STOP_MSG = "ZOOKEEPER DIRECT STOP : ";
    public static String ZOOKEEPER_DIRECT_START_MSG = "ZOOKEEPER DIRECT START : ";
    public static String KAFKA_DIRECT_STOP_MSG = "KAFKA DIRECT STOP : ";
    public static String KAFKA_DIRECT_START_MSG = "KAFKA DIRECT START : ";

    public static String ZOOKEEPER_NSSM_STOP_MSG = "ZOOKEEPER NSSM STOP : ";
    public static String ZOOKEEPER_NSSM_START_MSG = "ZOOKEEPER NSSM START : ";
    public static String KAFKA_NSSM_STOP_MSG = "KAFKA NSSM STOP : ";
    public static String KAFKA_NSSM_START_MSG = "KAFKA NSSM START : ";
}
