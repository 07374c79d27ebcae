/*
 * Drives StreamingApp's static beans and entry points against a live MariaDB and Kafka. Rows go
 * into the log tables under a fresh device id, and replies are fed either straight into
 * addBeansByCommandType and updateFeedBack or through Kafka into a running main. Outcomes are read
 * back from the tables, the command topic and the group's offsets. Filtering by did and command id
 * keeps rows and records of earlier runs out of the checks.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static uml.tech.bigdata.constant.Constants.TB_COMMAND_LOG;
import static uml.tech.bigdata.constant.Constants.TB_LOCK_LOG;
import static uml.tech.bigdata.constant.Constants.TB_UPGRADE_LOG;
import static uml.tech.bigdata.util.Constant.COMMAND_TOPIC_G4;
import static uml.tech.bigdata.util.Constant.RESPONSE;
import static uml.tech.bigdata.util.Constant.US_GENERAL_NJ;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.streaming.StreamingContext;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import uml.tech.bigdata.bean.LogBean;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * Runs against the MariaDB and Kafka of scripts/services.sh.
 */
public class StreamingAppTest {

    private final JdbcTemplate jdbc = new JdbcTemplate(StreamingApp.applicationContext.getBean(DataSource.class));
    private final ProtocolSdk sdk = new ProtocolSdk("classpath:protocol.properties");
    /**
     * Multiplying the clock by ten leaves room for the offsets +1 to +9 used below: instances made
     * a millisecond apart get ids ten apart, so their command ids never overlap.
     */
    private final long id = System.currentTimeMillis() * 10;
    private final String did = "T" + id;

    private final Map<String, LogBean> upgrades = new HashMap<>();
    private final Map<String, LogBean> locks = new HashMap<>();
    private final Map<String, LogBean> others = new HashMap<>();

    @Test
    public void repliesAreRoutedWrittenAndResent() throws Exception {
        // The lock row allows two sends and the upgrade and command rows three; each row counts as
        // sent once already.
        insert(TB_LOCK_LOG, id + 1, COMMAND_TOPIC_G4, 1, 2);
        insert(TB_UPGRADE_LOG, id + 2, COMMAND_TOPIC_G4, 1, 3);
        insert(TB_COMMAND_LOG, id + 3, COMMAND_TOPIC_G4, 1, 3);

        // Two failed lock replies, an upgrade moving from status 6 to 4, a command answered 0 and
        // later 14, and a reply for id+9, which has no row.
        reply(id + 1, "CONTROL", 9, "20261212100001");
        reply(id + 1, "CONTROL", 9, "20261212100002");
        reply(id + 2, "CONTROL", 6, "20261212100001");
        reply(id + 2, "UPDATE", 4, "20261212100002");
        reply(id + 3, "CONTROL", 0, "20261212100001");
        reply(id + 3, "SETARG", 14, "20261212100009");
        reply(id + 9, "SETARG", 0, "20261212100001");
        // Neither line is expected in others: the first names the command "abc" and the second has
        // no params3.
        StreamingApp.addBeansByCommandType("x", sdk.parseProtocolString("REPORT$D$1$C$params1:abc,params3:SETARG,RESULT:0"),
                upgrades, locks, others);
        StreamingApp.addBeansByCommandType("y", sdk.parseProtocolString("REPORT$D$1$C$params1:" + (id + 1) + ",RESULT:1,TIME:20261212100009"),
                upgrades, locks, others);
        StreamingApp.nrvpMapper.updateFeedBack(new ArrayList<>(upgrades.values()), TB_UPGRADE_LOG);
        StreamingApp.nrvpMapper.updateFeedBack(new ArrayList<>(locks.values()), TB_LOCK_LOG);
        StreamingApp.nrvpMapper.updateFeedBack(new ArrayList<>(others.values()), TB_COMMAND_LOG);

        // Only id+3 reaches others, and it keeps the 0 of ...01 over the later 14. Only the lock
        // command is sent again, and its count rises from 1 to 2 both in its row and in
        // tb_resend_log.
        assertEquals(Set.of(String.valueOf(id + 3)), others.keySet());
        assertEquals("9 锁车失败 20261212100002 2", row(TB_LOCK_LOG, id + 1));
        assertEquals("4 下载成功 20261212100002 1", row(TB_UPGRADE_LOG, id + 2));
        assertEquals("0 成功 20261212100001 1", row(TB_COMMAND_LOG, id + 3));
        assertEquals(List.of("cmd" + (id + 1)), sent(COMMAND_TOPIC_G4));
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM tb_resend_log WHERE command_id = ? AND send_number = 2",
                Integer.class, id + 1));
    }

    @Test
    public void putLastKeepsLatestTime() {
        // Traced: this bean survives a bean with an earlier time and a status-11 bean with an
        // equal time. A status-5 bean with an equal time replaces it, and a bean without a time
        // replaces nothing.
        LogBean later = new LogBean("1", 0, "a", "成功", "20261212100002");
        StreamingApp.putLast(others, "1", later);
        StreamingApp.putLast(others, "1", new LogBean("1", 1, "b", "失败", "20261212100001"));
        StreamingApp.putLast(others, "1", new LogBean("1", 11, "c", "下发成功", "20261212100002"));
        assertSame(later, others.get("1"));
        LogBean sameTime = new LogBean("1", 5, "d", "下载失败", "20261212100002");
        StreamingApp.putLast(others, "1", sameTime);
        assertSame(sameTime, others.get("1"));
        StreamingApp.putLast(others, "1", new LogBean("1", 1, "e", "失败", null));
        assertSame(sameTime, others.get("1"));
    }

    @Test
    public void startsWithTheBatchDurationAlone() throws Exception {
        // Spark copies spark.* system properties into its default configuration, so main gets a
        // local master and a name while only the batch duration is passed.
        System.setProperty("spark.master", "local[1]");
        System.setProperty("spark.app.name", "one-argument");
        // main runs on its own thread so the test can watch for the context it starts and then
        // stop it.
        Thread app = new Thread(() -> {
            try {
                StreamingApp.main(new String[]{"1000"});
            } catch (InterruptedException ignored) {
            }
        });
        app.start();
        try {
            long deadline = System.currentTimeMillis() + 60_000;
            // Polls every half second for up to a minute, ending early if main's thread has
            // already died.
            while (StreamingContext.getActive().isEmpty() && app.isAlive() && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertTrue(StreamingContext.getActive().isDefined());
        } finally {
            System.clearProperty("spark.master");
            System.clearProperty("spark.app.name");
            if (StreamingContext.getActive().isDefined()) {
                // Stops the SparkContext too, without waiting for running batches; the join then
                // waits for main's thread to end.
                StreamingContext.getActive().get().stop(true, false);
            }
            app.join();
        }
    }

    @Test
    public void streamSendsUnsentCommandsWritesFeedbackAndOffsets() throws Exception {
        // An unsent command, an unsent upgrade with an empty topic, and a sent command whose reply
        // is produced below.
        insert(TB_COMMAND_LOG, id + 4, COMMAND_TOPIC_G4, 0, 3);
        insert(TB_UPGRADE_LOG, id + 5, "", 0, 3);
        insert(TB_COMMAND_LOG, id + 6, COMMAND_TOPIC_G4, 1, 3);
        // Both records are acknowledged before main starts; the REPORT answers id+6 with result 0.
        StreamingApp.kafkaProducerTool.send(US_GENERAL_NJ, did, "SUBMIT$" + did + "$1$TERMIN$5129:FF", 10, TimeUnit.SECONDS);
        StreamingApp.kafkaProducerTool.send(RESPONSE, did, "REPORT$" + did + "$2$SETARG$params1:" + (id + 6)
                + ",params3:SETARG,RESULT:0,TIME:20261212100001", 10, TimeUnit.SECONDS);

        Thread app = new Thread(() -> {
            try {
                StreamingApp.main(new String[0]);
            } catch (InterruptedException ignored) {
            }
        });
        app.start();
        try {
            long deadline = System.currentTimeMillis() + 120_000;
            // Done once id+6 holds its feedback, id+4 reads just "1" (CONCAT_WS drops its NULL
            // status, name and time), and the committed group offsets equal the latest ones.
            BooleanSupplier done = () -> row(TB_COMMAND_LOG, id + 6).startsWith("0 成功") && "1".equals(row(TB_COMMAND_LOG, id + 4))
                    && StreamingApp.kafkaOffsetTool.getCurrentGroupOffset().equals(StreamingApp.kafkaOffsetTool.getLatestOffset());
            while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
            }
        } finally {
            StreamingContext.getActive().get().stop(true, false);
            app.join();
        }
        assertEquals("0 成功 20261212100001 1", row(TB_COMMAND_LOG, id + 6));
        assertEquals("1", row(TB_COMMAND_LOG, id + 4));
        // The topicless upgrade stays at send count 0, and only cmd(id+4) reaches the command
        // topic.
        assertEquals("0", row(TB_UPGRADE_LOG, id + 5));
        assertEquals(List.of("cmd" + (id + 4)), sent(COMMAND_TOPIC_G4));
        assertEquals(StreamingApp.kafkaOffsetTool.getLatestOffset(), StreamingApp.kafkaOffsetTool.getCurrentGroupOffset());
    }

    private void reply(long commandId, String type, int result, String time) {
        // params1 names the command the reply answers, and params3 repeats the type.
        String line = "REPORT$" + did + "$1$" + type + "$params1:" + commandId + ",params3:" + type + ",RESULT:" + result + ",TIME:" + time;
        StreamingApp.addBeansByCommandType(line, sdk.parseProtocolString(line), upgrades, locks, others);
    }

    private void insert(String table, long commandId, String topic, int sendNumber, int maxSendNumber) {
        jdbc.update("INSERT INTO " + table + " (id, did, topic, send_command, send_number, max_send_number) VALUES (?, ?, ?, ?, ?, ?)",
                commandId, did, topic, "cmd" + commandId, sendNumber, maxSendNumber);
    }

    /** status, reply name, feedback time and send count of one row, NULLs left out */
    private String row(String table, long commandId) {
        return jdbc.queryForObject("SELECT CONCAT_WS(' ', status, reply_name, feedback_time, send_number) FROM " + table + " WHERE id = ?",
                String.class, commandId);
    }

    /** values sent to the topic with this test's did as key */
    private List<String> sent(String topic) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        List<String> values = new ArrayList<>();
        // Assigning partition 0 directly needs no group id. Reading stops at the end offset taken
        // before the loop, so later records are not waited for.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            TopicPartition partition = new TopicPartition(topic, 0);
            consumer.assign(List.of(partition));
            consumer.seekToBeginning(List.of(partition));
            long end = consumer.endOffsets(List.of(partition)).get(partition);
            while (consumer.position(partition) < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                    if (did.equals(record.key())) {
                        values.add(record.value());
                    }
                }
            }
        }
        return values;
    }
}
