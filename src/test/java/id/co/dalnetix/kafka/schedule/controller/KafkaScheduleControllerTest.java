/*
 * Runs the controller's scheduled jobs against the real service, with every start and stop path
 * pointed at a generated shell script. Each script echoes its own name and arguments, so the
 * captured stdout shows which commands ran, with what arguments and in what order. The
 * controller's static flag and counter are shared by all tests, so each test sets them before
 * calling one job and then asserts on the output and the resulting state.
 */
package id.co.dalnetix.kafka.schedule.controller;

import static org.assertj.core.api.Assertions.assertThat;

import id.co.dalnetix.kafka.schedule.service.KafkaService;
import id.co.dalnetix.kafka.schedule.serviceimpl.KafkaServiceImpl;
import id.co.dalnetix.kafka.schedule.util.Constant;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The jobs through the controller and the real KafkaServiceImpl. Each command is a script that echoes
 * its name and arguments, which doProcessCmd logs under its message; a ServerSocket makes a service "on".
 */
@SpringBootTest(classes = {KafkaScheduleController.class, KafkaServiceImpl.class})
@ExtendWith(OutputCaptureExtension.class)
class KafkaScheduleControllerTest {
	// Both ports are picked once when the class loads, and the same numbers are both registered as
	// properties and bound by the tests.
	static final int ZOOKEEPER_PORT = freePort();
	static final int KAFKA_PORT = freePort();
	// Static, so the directory already exists when the property suppliers call script() to write
	// into it.
	@TempDir static Path dir;
	@Autowired private KafkaScheduleController controller;
	@Autowired private KafkaService kafkaService;
	
	// Each value is a supplier, so a script file is written only when Spring resolves that
	// property.
	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		registry.add("app.zookeeper.port", () -> ZOOKEEPER_PORT);
		registry.add("app.kafka.port", () -> KAFKA_PORT);
		registry.add("path.zookeeper.start", () -> script("zookeeper-start"));
		registry.add("path.zookeeper.stop", () -> script("zookeeper-stop"));
		registry.add("path.kafka.start", () -> script("kafka-start"));
		registry.add("path.kafka.stop", () -> script("kafka-stop"));
		// These are bare names rather than files, and they reach the output verbatim as the start
		// script's argument, as in "zookeeper-start zk.properties".
		registry.add("path.zookeeper.properties", () -> "zk.properties");
		registry.add("path.kafka.properties", () -> "kafka.properties");
		// The first test fills this folder and then expects it to be empty after the job.
		registry.add("path.kafka.logs", () -> dir.resolve("logs").toString());
	}
	
	@BeforeAll
	static void echoNssm() {
		// With echo in place of the real command, each NSSM call just prints its remaining
		// arguments, which the assertions match, for example "start kafka".
		setNssmCommand("echo");
	}
	
	@AfterAll
	static void restoreNssm() {
		// The Constant arrays are static and shared across the JVM, so the first element is put
		// back after this class finishes.
		setNssmCommand("sc");
	}
	
	@Test
	void zookeeperDownStopsKafkaEmptiesLogAndStartsZookeeper(CapturedOutput output) throws IOException {
		// A file inside a subfolder checks that the job empties the log folder recursively, not
		// just its top level.
		Path nested = Files.createDirectories(dir.resolve("logs/topic-0"));
		Files.writeString(nested.resolve("00.log"), "x");
		// Only the Kafka port is bound, so ZooKeeper reads as down while Kafka reads as up, and
		// Kafka is expected to be stopped first.
		KafkaScheduleController.isKafkaError = false;
		try (ServerSocket kafka = new ServerSocket(KAFKA_PORT)) {
			controller.jobZookeeperDirect();
		}
		assertThat(output.getOut()).contains("KAFKA DIRECT STOP : kafka-stop", "ZOOKEEPER DIRECT START : zookeeper-start zk.properties");
		assertThat(dir.resolve("logs").toFile().list()).isEmpty();
	}
	
	@Test
	void kafkaErrorRestartsRunningZookeeper(CapturedOutput output) throws IOException {
		// With the flag set and ZooKeeper up, the job is expected to restart ZooKeeper and leave
		// Kafka untouched.
		KafkaScheduleController.isKafkaError = true;
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT)) {
			controller.jobZookeeperDirect();
		}
		assertThat(output.getOut()).contains("ZOOKEEPER DIRECT STOP : zookeeper-stop", "ZOOKEEPER DIRECT START : zookeeper-start zk.properties")
			.doesNotContain("kafka-stop");
	}
	
	@Test
	void kafkaNotUpAfterStartStopsZookeeperAndFlagsError(CapturedOutput output) throws IOException {
		// Only the ZooKeeper port is bound, so Kafka is still down after its start script runs;
		// the job is expected to stop ZooKeeper and keep the flag set.
		KafkaScheduleController.isKafkaError = true;
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT)) {
			controller.jobKafkaDirect();
		}
		assertThat(output.getOut()).contains("KAFKA DIRECT START : kafka-start kafka.properties", "ZOOKEEPER DIRECT STOP : zookeeper-stop");
		assertThat(KafkaScheduleController.isKafkaError).isTrue();
	}
	
	@Test
	void periodicalDirectStopsBothAndClearsFlag(CapturedOutput output) throws IOException {
		KafkaScheduleController.isKafkaError = true;
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT); ServerSocket kafka = new ServerSocket(KAFKA_PORT)) {
			controller.jobKafkaStopPeriodicalDirect();
		}
		assertThat(output.getOut()).contains("ZOOKEEPER DIRECT STOP : zookeeper-stop", "KAFKA DIRECT STOP : kafka-stop");
		assertThat(KafkaScheduleController.isKafkaError).isFalse();
	}
	
	@Test
	void nssmStartsKafkaServiceAndCountsTheCall(CapturedOutput output) throws IOException {
		// Resetting to zero lets the assertion check exactly one increment. Because ZooKeeper is
		// up, no ZooKeeper NSSM messages should appear.
		KafkaScheduleController.incNssm = 0;
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT)) {
			controller.jobKafkaNssm();
		}
		assertThat(output.getOut()).contains("KAFKA NSSM START : start kafka").doesNotContain(Constant.ZOOKEEPER_NSSM_STOP_MSG, Constant.ZOOKEEPER_NSSM_START_MSG);
		assertThat(KafkaScheduleController.incNssm).isEqualTo(1);
	}
	
	@Test
	void periodicalNssmStopsBothServicesAndClearsFlagAndCount(CapturedOutput output) throws IOException {
		KafkaScheduleController.isKafkaError = true;
		// A count of 2 shows the job resets the counter to zero rather than decrementing it.
		KafkaScheduleController.incNssm = 2;
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT); ServerSocket kafka = new ServerSocket(KAFKA_PORT)) {
			controller.jobKafkaStopPeriodicalNssm();
		}
		assertThat(output.getOut()).contains("ZOOKEEPER NSSM STOP : stop zookeeper", "KAFKA NSSM STOP : stop kafka");
		assertThat(KafkaScheduleController.isKafkaError).isFalse();
		assertThat(KafkaScheduleController.incNssm).isZero();
	}
	
	@Test
	void zookeeperOutputFilterAndErrorClearing(CapturedOutput output) throws IOException {
		// printf with "%s\n" prints each remaining argument on its own line, giving one line that
		// must be filtered out and one line, "INFO other", that must be logged.
		String[] print = {"printf", "%s\\n", "INFO Unable to read additional data from client, it probably closed the socket", "INFO other"};
		KafkaScheduleController.isKafkaError = true;
		kafkaService.doProcessCmd(print, "ZK : ", true, true);
		assertThat(KafkaScheduleController.isKafkaError).isTrue();
		assertThat(output.getOut()).contains("ZK : INFO other").doesNotContain("Unable to read");
		try (ServerSocket zookeeper = new ServerSocket(ZOOKEEPER_PORT)) {
			// With ZooKeeper up but the last argument false, the flag stays set; only the
			// following call with true clears it.
			kafkaService.doProcessCmd(print, "ZK : ", true, false);
			assertThat(KafkaScheduleController.isKafkaError).isTrue();
			kafkaService.doProcessCmd(print, "ZK : ", true, true);
			assertThat(KafkaScheduleController.isKafkaError).isFalse();
		}
	}
	
	static int freePort() {
		// Port 0 makes the OS choose a free port, and closing the socket releases it so a test can
		// bind it later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	static String script(String name) {
		try {
			// The script echoes its name followed by all its arguments, so kafka-start called with
			// kafka.properties prints "kafka-start kafka.properties".
			File file = Files.writeString(dir.resolve(name), "#!/bin/sh\necho " + name + " \"$@\"\n").toFile();
			// The service runs the path directly, so the file needs the execute bit.
			file.setExecutable(true);
			return file.getPath();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	static void setNssmCommand(String command) {
		// Index 0 holds the program to run; the remaining elements stay as its arguments.
		Constant.ZOOKEEPER_NSSM_CMD_STOP[0] = command;
		Constant.ZOOKEEPER_NSSM_CMD_START[0] = command;
		Constant.KAFKA_NSSM_CMD_STOP[0] = command;
		Constant.KAFKA_NSSM_CMD_START[0] = command;
	}
}
