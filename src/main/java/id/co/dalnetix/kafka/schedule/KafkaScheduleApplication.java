/*
 * Starts the Spring application whose scheduled jobs keep Zookeeper and Kafka running.
 */
package id.co.dalnetix.kafka.schedule;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
@ComponentScan(basePackages = "id.co.dalnetix.kafka.schedule")
public class KafkaScheduleApplication {

	public static void main(String[] args) {
		SpringApplication.run(KafkaScheduleApplication.class, args);
	}
}
