/*
 * Keeps Zookeeper and Kafka running by checking every ten seconds whether each accepts connections
 * and restarting whichever is down. The Kafka log directory is wiped before each Zookeeper start.
 * The Zookeeper and Kafka jobs coordinate through the static isKafkaError flag: a failed Kafka
 * start stops Zookeeper and sets the flag, the Zookeeper job then restarts Zookeeper, and the flag
 * is cleared once Zookeeper answers. A daily job stops both. The Nssm methods do the same through
 * service commands, with fixed sleeps and a run counter instead of the flag.
 */
package id.co.dalnetix.kafka.schedule.controller;

import id.co.dalnetix.kafka.schedule.service.KafkaService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KafkaScheduleController {
	@Autowired private KafkaService kafkaService;
	public static Logger logger = LoggerFactory.getLogger(KafkaScheduleController.class);
	/**
	 * Shared with KafkaServiceImpl.doProcessCmd, which may clear it during a Zookeeper start; both
	 * polling jobs read it.
	 */
	public static boolean isKafkaError = false;
	public static int incNssm = 0;
	
	@Scheduled(fixedDelay = 10000)
	public void jobZookeeperDirect() {
		logger.info("=================");
		logger.info("JOB ZOOKEEPER DIRECT START - STARTING");
		logger.info("=================");
		
		if(!kafkaService.isZookeeperOn() && !isKafkaError) {
			if(kafkaService.isKafkaOn()) {
				kafkaService.stopKafka();
			}
			
			kafkaService.deleteLog();
			kafkaService.startZookeeper(isKafkaError);
		} else {
			// After a failed Kafka start, Zookeeper is restarted even if it is still up, with the
			// logs cleared again.
			if(isKafkaError) {
				if(kafkaService.isZookeeperOn()) {
					kafkaService.stopZookeeper();
				}
				
				kafkaService.deleteLog();
				kafkaService.startZookeeper(isKafkaError);
			}
		}
		
		logger.info("=================");
		logger.info("JOB ZOOKEEPER DIRECT START - DONE");
		logger.info("=================");
	}
	
	/**
	 * The initial delay lets the Zookeeper job run first at startup.
	 */
	@Scheduled(fixedDelay = 10000, initialDelay = 10000)
	public void jobKafkaDirect() {
		logger.info("=================");
		logger.info("JOB KAFKA DIRECT START - STARTING");
		logger.info("=================");
		
		if(isKafkaError && kafkaService.isZookeeperOn()) {
			isKafkaError = false;
		}
		
		if(!kafkaService.isKafkaOn() && kafkaService.isZookeeperOn() && !isKafkaError) {
			kafkaService.startKafka();
			// If Kafka still refuses connections once its start script returns, the start counts
			// as failed; stopping Zookeeper and setting the flag hands recovery to the Zookeeper
			// job.
			if(!kafkaService.isKafkaOn()) {
				if(kafkaService.isZookeeperOn()) {
					kafkaService.stopZookeeper();
				}
				
				isKafkaError = true;
			}
		}
		
		logger.info("=================");
		logger.info("JOB KAFKA DIRECT START - DONE");
		logger.info("=================");
	}
	
	/**
	 * Spring cron with seconds first, so this fires daily at 23:00:00; the ten-second jobs start
	 * both again afterwards.
	 */
	@Scheduled(cron= "0 0 23 * * *")
	public void jobKafkaStopPeriodicalDirect() {
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER STOP PERIODICAL DIRECT - STARTING");
		logger.info("=================");
		
		if(kafkaService.isKafkaOn()) {
			kafkaService.stopKafka();
		}
		
		if(kafkaService.isZookeeperOn()) {
			kafkaService.stopZookeeper();
		}
		
		isKafkaError = false;
		
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER STOP PERIODICAL DIRECT - DONE");
		logger.info("=================");
	}
	
	/**
	 * The sleeps give each command time to take effect before the next port check; any exception
	 * ends the run early.
	 */
	public void jobKafkaNssm() {
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER NSSM START - STARTING");
		logger.info("=================");
		
		try {
			if(!kafkaService.isZookeeperOn()) {
				logger.info("Processing IF Zookeeper is OFF - START");
				if(kafkaService.isKafkaOn()) {
					kafkaService.stopKafkaNssm();
					Thread.sleep(10000);
				}
				
				kafkaService.deleteLog();
				kafkaService.startZookeeperNssm();
				Thread.sleep(30000);
				logger.info("Processing IF Zookeeper is OFF - END");
			}
			
			if(!kafkaService.isKafkaOn() && kafkaService.isZookeeperOn()) {
				logger.info("Processing IF Kafka is OFF & Zookeeper is ON - START");
				// Every run ends with incNssm++, so on any run after the first, a down Kafka also
				// gets a Zookeeper restart with cleared logs, after which the counter starts over.
				if(incNssm > 0) {
					kafkaService.stopZookeeperNssm();
					Thread.sleep(10000);
					kafkaService.deleteLog();
					kafkaService.startZookeeperNssm();
					Thread.sleep(30000);
					incNssm = 0;
				}
				
				kafkaService.startKafkaNssm();
				Thread.sleep(30000);
				logger.info("Processing IF Kafka is OFF & Zookeeper is ON - END");
			}
			
			incNssm++;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER NSSM START - DONE");
		logger.info("=================");
	}
	
	/**
	 * Resetting the counter makes the next jobKafkaNssm start Kafka without restarting Zookeeper
	 * first.
	 */
	public void jobKafkaStopPeriodicalNssm() {
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER STOP PERIODICAL NSSM - STARTING");
		logger.info("=================");
		
		if(kafkaService.isKafkaOn()) {
			kafkaService.stopKafkaNssm();
		}
		
		if(kafkaService.isZookeeperOn()) {
			kafkaService.stopZookeeperNssm();
		}
		
		isKafkaError = false;
		incNssm = 0;
		
		logger.info("=================");
		logger.info("JOB KAFKA & ZOOKEEPER STOP PERIODICAL NSSM - DONE");
		logger.info("=================");
	}
}
