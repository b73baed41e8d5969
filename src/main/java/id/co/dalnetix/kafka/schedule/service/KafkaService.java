/*
 * Declares what the scheduler needs: port checks for Zookeeper and Kafka, starts and stops as
 * direct scripts or service commands, running a command, and clearing the log directory.
 */
package id.co.dalnetix.kafka.schedule.service;

import java.io.File;

public interface KafkaService {
	boolean isZookeeperOn();
	boolean isKafkaOn();
	void deleteLog();
	void stopZookeeper();
	void stopKafka();
	void startZookeeper(boolean isKafkaError);
	void startKafka();
	void stopZookeeperNssm();
	void stopKafkaNssm();
	void startZookeeperNssm();
	void startKafkaNssm();
	void doProcessCmd(String[] script, String msg, boolean checkError, boolean isKafkaError);
	/**
	 * inc 0 keeps the given directory and removes only its contents.
	 */
	void deleteDir(File fileParam, int inc);
}
