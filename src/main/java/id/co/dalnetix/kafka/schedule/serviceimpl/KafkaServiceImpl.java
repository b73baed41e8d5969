/*
 * Carries out the scheduler's checks and actions. A service counts as on when a TCP connection to
 * its configured host and port succeeds. Each start or stop builds a command line and hands it to
 * doProcessCmd, which runs it and logs its combined output line by line. Direct starts run the
 * configured script with its properties file, while the service-command variants use fixed arrays
 * from Constant. deleteLog clears the Kafka log directory through the recursive deleteDir, and
 * doProcessCmd may also clear the controller's shared isKafkaError flag.
 */
package id.co.dalnetix.kafka.schedule.serviceimpl;

import id.co.dalnetix.kafka.schedule.controller.KafkaScheduleController;
import id.co.dalnetix.kafka.schedule.service.KafkaService;
import id.co.dalnetix.kafka.schedule.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class KafkaServiceImpl implements KafkaService {
	@Value("${app.host}") private String hostApp;
	@Value("${app.zookeeper.port}") private String zookeeperPortApp;
	@Value("${app.kafka.port}") private String kafkaPortApp;
	@Value("${path.zookeeper.start}") private String zookeeperStartPath;
	@Value("${path.zookeeper.stop}") private String zookeeperStopPath;
	@Value("${path.kafka.start}") private String kafkaStartPath;
	@Value("${path.kafka.stop}") private String kafkaStopPath;
	@Value("${path.zookeeper.properties}") private String zookeeperPropertiesPath;
	@Value("${path.kafka.properties}") private String kafkaPropertiesPath;
	@Value("${path.kafka.logs}") private String kafkaLogsPath;
	public static Logger logger = LoggerFactory.getLogger(KafkaServiceImpl.class);
	public static boolean isZookeeperRun = false;
	public static boolean isKafkaRun = false;
	
	@Override
	public boolean isZookeeperOn() {
		Socket s = null;
		
		try {
			// Connecting is the whole test, and the socket is closed in finally; any failure,
			// including a non-numeric port property, reports the service as off.
			s = new Socket(hostApp, Integer.parseInt(zookeeperPortApp));
			
			return true;
        } catch (Exception e) {
        	return false;
        } finally {
        	if(s != null){
                try {
                	s.close();
                }
                catch (Exception e){}
            }
        }
	}
	
	@Override
	public boolean isKafkaOn() {
		Socket s = null;
		
		try {
			s = new Socket(hostApp, Integer.parseInt(kafkaPortApp));
			
			return true;
        } catch (Exception e) {
        	return false;
        } finally {
        	if(s != null){
                try {
                	s.close();
                }
                catch (Exception e){}
            }
        }
	}
	
	@Override
	public void deleteLog() {
		File dir = new File(kafkaLogsPath);
		deleteDir(dir, 0);
	}
	
	@Override
	public void stopZookeeper() {
		String script[] = {zookeeperStopPath};
		doProcessCmd(script, Constant.ZOOKEEPER_DIRECT_STOP_MSG, false, false);
	}
	
	@Override
	public void stopKafka() {
		String script[] = {kafkaStopPath};
		doProcessCmd(script, Constant.KAFKA_DIRECT_STOP_MSG, false, false);
	}
	
	@Override
	public void startZookeeper(boolean isKafkaError) {
		String script[] = {zookeeperStartPath, zookeeperPropertiesPath};
		// Only the Zookeeper start passes checkError true, and it forwards the controller's flag
		// so the output loop can clear that flag.
		doProcessCmd(script, Constant.ZOOKEEPER_DIRECT_START_MSG, true, isKafkaError);
	}
	
	@Override
	public void startKafka() {
		String script[] = {kafkaStartPath, kafkaPropertiesPath};
		doProcessCmd(script, Constant.KAFKA_DIRECT_START_MSG, false, false);
	}
	
	@Override
	public void stopZookeeperNssm() {
		String script[] = Constant.ZOOKEEPER_NSSM_CMD_STOP;
		doProcessCmd(script, Constant.ZOOKEEPER_NSSM_STOP_MSG, false, false);
	}
	
	@Override
	public void stopKafkaNssm() {
		String script[] = Constant.KAFKA_NSSM_CMD_STOP;
		doProcessCmd(script, Constant.KAFKA_NSSM_STOP_MSG, false, false);
	}
	
	@Override
	public void startZookeeperNssm() {
		String script[] = Constant.ZOOKEEPER_NSSM_CMD_START;
		doProcessCmd(script, Constant.ZOOKEEPER_NSSM_START_MSG, false, false);
	}
	
	@Override
	public void startKafkaNssm() {
		String script[] = Constant.KAFKA_NSSM_CMD_START;
		doProcessCmd(script, Constant.KAFKA_NSSM_START_MSG, false, false);
	}
	
	@Override
	public void doProcessCmd(String script[], String msg, boolean checkError, boolean isKafkaError) {
		try {
			if(checkError) {
				// Reading its output until end of stream blocks this call until the script closes its
				// output, so a long-running start keeps the scheduler thread here.
				Process process = new ProcessBuilder(script).redirectErrorStream(true).start();
				InputStream inputStream = process.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				 
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Lines containing the Constant exclusion text are not logged. For every other
					// line, while a Kafka failure is pending, Zookeeper is probed and the
					// controller flag is cleared once it answers, so clearing can happen while the
					// start script is still running.
					if(!line.trim().contains(Constant.ZOOKEEPER_WARN_EXCLUDE.trim())) {
						logger.info(msg + line);
						
						if(isKafkaError && isZookeeperOn()) {
							KafkaScheduleController.isKafkaError = false;
						}
					}
				}
				// Closing the reader ends this call without waiting for the process to exit or
				// reading its exit code.
				bufferedReader.close();
				process.getOutputStream().close();
			} else {
				Process process = new ProcessBuilder(script).redirectErrorStream(true).start();
				InputStream inputStream = process.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				 
				String line;
				// Output is merged with stderr and each line is logged with the message prefix;
				// this loop also blocks until the command closes its output.
				while ((line = bufferedReader.readLine()) != null) {
					logger.info(msg + line);
				}
				bufferedReader.close();
				process.getOutputStream().close();
			}
		} catch(Exception e) {
			// A failure to launch or read is logged by message only and not passed to the caller,
			// so the scheduled jobs carry on.
			logger.error(e.getMessage());
		}
	}
	
	@Override
	public void deleteDir(File fileParam, int inc) {
		try {
			File[] files = fileParam.listFiles();
			// listFiles returns null when the path is not a readable directory, so a missing log
			// folder deletes nothing.
			if (files != null) { 
		        for (File file : files) {
		            // Subdirectories recurse with inc 1, so they are emptied and then removed
		            // themselves; failed deletes are not reported.
		            if (file.isFile())
		                file.delete();
		            else
		                deleteDir(file, 1);
		        }
			}
			
			// the top-level directory (inc == 0) is kept, only its contents are removed
			if(inc > 0)
				fileParam.delete();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
