/*
 * Spark Streaming job that reads Kafka records from offsets kept by KafkaOffsetTool and handles
 * two kinds of input. Response records are parsed by ProtocolSdk and sorted by
 * addBeansByCommandType into upgrade, lock or plain-command feedback. putLast keeps one entry per
 * reply id, the entries are batch-written per table at the end of each partition, and some replies
 * trigger reSendCommand. Device reports that carry a did make sendUnsentCommands push that
 * device's pending commands from all three log tables through sendKafka. After each batch the end
 * offset of every partition is written back through KafkaOffsetTool, since Kafka auto-commit is
 * off.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.common.TopicAndPartition;
import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.bean.BaseCommandEntity;
import uml.tech.bigdata.bean.CommandInfo;
import uml.tech.bigdata.bean.LogBean;
import uml.tech.bigdata.bean.ReplyStatusEnum;
import uml.tech.bigdata.mapper.CommandMapper;
import uml.tech.bigdata.mapper.NrvpMapper;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

import static uml.tech.bigdata.constant.Constants.N5129;
import static uml.tech.bigdata.constant.Constants.TB_COMMAND_LOG;
import static uml.tech.bigdata.constant.Constants.TB_LOCK_LOG;
import static uml.tech.bigdata.constant.Constants.TB_UPGRADE_LOG;
import static uml.tech.bigdata.constant.Constants.TERMIN;
import static uml.tech.bigdata.util.Constant.COMMAND_TOPIC_G4;
import static uml.tech.bigdata.util.Constant.RESEND_COMMAND_TYPE;
import static uml.tech.bigdata.util.Constant.RESPONSE;
import static uml.tech.bigdata.util.Constant.RESPONSE_G3;
import static uml.tech.bigdata.util.Constant.US_GENERAL_NJ;

public class StreamingApp {

    private static Log log = Log.get(StreamingApp.class);

    /**
     * Static fields initialise in textual order, so the context and props must stay above the
     * fields that read them. Any JVM that loads this class, including one running the stream
     * lambdas, builds its own copies.
     */
    public static ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");
    static Props props = new Props("application.properties");
    /**
     * main takes its start offsets from this tool, and the batch loop stores the end offsets back
     * through it.
     */
    static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"),
            props.getStr("kafka.topic"),
            props.getStr("kafka.group"));
    private static CommandMapper commandMapper = applicationContext.getBean(CommandMapper.class);
    static NrvpMapper nrvpMapper = applicationContext.getBean(NrvpMapper.class);

    /**
     * Shared by the asynchronous pending-command sends and the blocking resends.
     */
    public static KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));

    /**
     * Turns a raw line into a key-to-value map; later code reads did, params1, params3, RESULT and
     * TIME from it.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"));

    public static void main(String[] args) throws InterruptedException {
        System.out.println("参数：" + props);

        SparkConf sparkConf = new SparkConf();

        // Batch length in milliseconds; for example, a first argument of 5000 gives five-second
        // batches.
        long durations = 10000L;
        int numPartitions = 1;
        // Only "last" and "first" select a fixed end of the log; any other value, this default
        // included, resumes from the group's stored offsets.
        String offsetType = "last1";
        // A single argument, the batch duration, keeps the default offset type.
        if (args != null && args.length >= 1) {
            durations = Long.parseLong(args[0]);
            offsetType = args.length > 1 ? args[1] : offsetType;

        } else {
            //真正运行在集群上时注释
            sparkConf.setAppName("SparkStreamingDemo")
                    .setMaster("local[" + numPartitions + "]");
            // Without arguments the job runs locally with one core, and each partition feeds at
            // most 10 records per second into a batch.
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        }
        System.out.println("窗口周期：" + durations);
        System.out.println("kafka消费顺序：" + offsetType);

        Map<TopicAndPartition, Long> consumerOffsets;

        if (offsetType.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else if (offsetType.equals("first")) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        } else {
            // The return value of fixToopicAndPartitionOffsets is ignored, so only changes it
            // makes to consumerOffsets itself take effect.
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }

        // Converts old-API keys to the TopicPartition keys the kafka010 consumer needs; Assign
        // reads exactly these partitions, so a partition absent from the offset tool is never
        // consumed.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());

        consumerOffsets.forEach(
                (k, v) -> fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v));

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));

        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        kafkaParams.put("auto.offset.reset", "latest");
        // Offsets are committed only by the write loop at the end of each batch.
        kafkaParams.put("enable.auto.commit", false);

        System.out.println("kafka参数：" + kafkaParams);

        JavaInputDStream<ConsumerRecord<String, String>> stream =
                KafkaUtils.createDirectStream(
                        jsc,
                        LocationStrategies.PreferConsistent(),
                        ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets)
                );

        stream.foreachRDD(kafkaRDD -> {

            kafkaRDD
                    .filter(record -> {
                        String topic = record.topic();
                        String line = record.value().toString();
                        if (StrUtil.equals(topic, US_GENERAL_NJ) && StrUtil.contains(line, TERMIN)) {
                            return true;
                        } else if (StrUtil.equals(topic, RESPONSE) || StrUtil.equals(topic, RESPONSE_G3)) {
                            if (ObjectUtil.isNotNull(line) && line.startsWith("REPORT") && line.split("\\$").length == 5) {
                                return true;
                            }
                        }
                        return false;
                    })//过滤
                    .foreachPartition(part -> {
                        // Keyed by reply id so that putLast keeps one row per id per table; each
                        // map is written in a single updateFeedBack call after the partition is
                        // drained.
                        Map<String, LogBean> upgrades = new HashMap<>();
                        Map<String, LogBean> locks = new HashMap<>();
                        Map<String, LogBean> others = new HashMap<>();

                        part.forEachRemaining(record -> {

                            String topic = record.topic();

                            String line = record.value().toString();

                            // A null result skips the response branch, and an empty one skips the
                            // report branch.
                            TreeMap<String, String> dataMap = protocolSdk.parseProtocolString(line);

                            if ((StrUtil.equals(topic, RESPONSE) || StrUtil.equals(topic, RESPONSE_G3)) && ObjectUtil.isNotNull(dataMap)) {

                                addBeansByCommandType(line, dataMap, upgrades, locks, others);
                            }
                            //设备上报数据时下发未发送的指令
                            if (StrUtil.equals(topic, US_GENERAL_NJ) && MapUtil.isNotEmpty(dataMap)) {

                                // envCode is only printed; all three tables are scanned on every
                                // report, possibly several times per batch for one device.
                                String did = dataMap.get("did");
                                if (StrUtil.isNotBlank(did)) {
                                    String envCode = dataMap.get(N5129);
                                    System.out.println(did + "-------" + envCode);
                                    sendUnsentCommands(did, TB_COMMAND_LOG);
                                    sendUnsentCommands(did, TB_LOCK_LOG);
                                    sendUnsentCommands(did, TB_UPGRADE_LOG);
                                } else {
                                    log.error("无did的数据:{}", line);
                                }
                            }

                        });

                        // These writes happen after the whole partition, whereas resends from
                        // addBeansByCommandType have already gone out record by record.
                        if (CollUtil.isNotEmpty(upgrades)) {
                            nrvpMapper.updateFeedBack(new ArrayList<>(upgrades.values()), TB_UPGRADE_LOG);
                            upgrades.clear();
                        }

                        if (CollUtil.isNotEmpty(locks)) {
                            nrvpMapper.updateFeedBack(new ArrayList<>(locks.values()), TB_LOCK_LOG);
                            locks.clear();
                        }
                        if (CollUtil.isNotEmpty(others)) {
                            nrvpMapper.updateFeedBack(new ArrayList<>(others.values()), TB_COMMAND_LOG);
                            others.clear();
                        }


                    });

            // foreachPartition is an action that returns only when every partition is done, so a
            // failing partition throws before any offset is stored. The cast needs the RDD taken
            // straight from the direct stream, not the filtered one.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        // awaitTermination blocks until the context stops, so close runs only after shutdown.
        jsc.start();
        jsc.awaitTermination();
        jsc.close();
    }

    /**
     * Sends pending commands for one device from one table one at a time, skipping null entries.
     */
    private static void sendUnsentCommands(String did, String tableName) {
        List<CommandInfo> commandInfoLists = commandMapper.selectUnSentMessages(tableName, did);
        if (CollUtil.isNotEmpty(commandInfoLists)) {
            commandInfoLists.forEach(commandInfo -> {
                if (commandInfo != null) {
                    sendKafka(commandInfo, tableName);
                }
            });
        }
    }

    private static void sendKafka(CommandInfo commandInfo, String tableName) {

        log.debug("commandInfo:{}", JSONUtil.toJsonStr(commandInfo));

        // A blank topic skips the command, leaving its row and the resend log untouched.
        if (StrUtil.isNotBlank(commandInfo.getTopic())) {
            // The send is asynchronous: the sent number and the resend log change only in
            // onSuccess, and a failure leaves both as they were.
            kafkaProducerTool.send(commandInfo.getTopic(), commandInfo.getDid(), commandInfo.getSentCommand(), new ListenableFutureCallback<SendResult<String, String>>() {
                @Override
                public void onFailure(Throwable throwable) {
                }

                @Override
                public void onSuccess(SendResult<String, String> stringStringSendResult) {
                    if (StrUtil.isNotBlank(tableName)) {
                        commandMapper.updateSentNumber(tableName, commandInfo.getId());
                    }
                    commandMapper.insertIntoResendLog(commandInfo);
                }
            });
        }
    }

    /**
     * 根据指令类型添加数据
     *
     * @param content    原始指令内容
     * @param treeMap    解析出的指令实例
     * @param upgrade    存放需要更新的升级指令
     * @param locks      存放需要更新的锁车指令
     * @param commandLog 存放普通指令需要更新的内容
     */
    public static void addBeansByCommandType(String content, TreeMap<String, String> treeMap, Map<String, LogBean> upgrade, Map<String, LogBean> locks, Map<String, LogBean> commandLog) {
        // params1 is the command id, RESULT the numeric reply and params3 the command type.
        String id = treeMap.get("params1");
        String result = treeMap.get("RESULT");
        String commandType = treeMap.get("params3");
        if (NumberUtil.isNumber(id) && NumberUtil.isNumber(result)) {
            int responseResult = Integer.parseInt(result);
            // The 0 to 13 check matches V_0 to V_13, so valueOf cannot fail here; for example,
            // RESULT "11" yields V_11.
            if (responseResult < 0 || responseResult > 13) {
                System.out.println("反馈类型超出指定范围:" + content);
                return;
            }
            ReplyStatusEnum replyStatusEnum = ReplyStatusEnum.valueOf(StrUtil.format("V_{}", responseResult));

            String replyName = replyStatusEnum.getCode();
            String tname = null;
            LogBean logBean = new LogBean(id, responseResult, content, replyName, treeMap.get("TIME"));

            // A missing params3 matches no case, since switch on a String requires non-null.
            switch (StrUtil.nullToEmpty(commandType)) {
                // An UPDATE reply is collected only when the id exists in the upgrade lookup;
                // otherwise tname stays null and no resend follows.
                case "UPDATE":
                    int updateFlag = nrvpMapper.selectUpdateById(id);
                    if (updateFlag > 0) {
                        putLast(upgrade, id, logBean);
                        tname = TB_UPGRADE_LOG;
                    }
                    break;
                // A CONTROL reply tries the lock lookup, then the upgrade lookup, and falls back
                // to the plain command table without checking it, so every such reply is
                // collected.
                case "CONTROL":
                    int lockFlag = nrvpMapper.selectLockById(id);
                    if (lockFlag > 0) {
                        putLast(locks, id, logBean);
                        tname = TB_LOCK_LOG;
                    } else {
                        int updateFlag1 = nrvpMapper.selectUpdateById(id);
                        if (updateFlag1 > 0) {
                            putLast(upgrade, id, logBean);
                            tname = TB_UPGRADE_LOG;
                        } else {
                            putLast(commandLog, id, logBean);
                            tname = TB_COMMAND_LOG;
                        }
                    }
                    break;
                case "SETARG":
                    //反馈id,在cammond_id中存在的数据
                    int commandFlag = nrvpMapper.selectCommandById(id);
                    if (commandFlag > 0) {
                        putLast(commandLog, id, logBean);
                        tname = TB_COMMAND_LOG;
                    }
                    break;
                default:
                    break;
            }
            // A resend needs a result listed in RESEND_COMMAND_TYPE and a matched table; unmatched
            // ids and unknown types always take the else branch.
            if (Arrays.asList(RESEND_COMMAND_TYPE).contains(responseResult) && tname != null) {
                // The resend runs at once, before this reply's feedback row is written at the end
                // of the partition.
                reSendCommand(Long.parseLong(id), tname);
            } else {
                System.out.println("无需重新下发:" + content);
            }
        } else {
            System.out.println("id和结果非数字:" + content);
        }
    }

    /**
     * 添加最新的数据
     *
     * @param beansMap key id value 指令实例
     * @param id       id
     * @param bean     指令实例
     */
    public static void putLast(Map<String, LogBean> beansMap, String id, LogBean bean) {
        // Keeps one bean per id: a later TIME replaces the stored bean and an earlier one is
        // dropped. On a tie the newcomer wins unless its status is 11; for example, stored 6 then
        // new 11 at the same time keeps 6, while new 7 replaces it.
        if (beansMap.containsKey(id)) {
            // TIME is compared as a string, so it must have a fixed-width sortable format; a
            // missing TIME sorts first.
            int orderFlag = ObjectUtil.compare(beansMap.get(id).getTIME(), bean.getTIME());
            if (orderFlag < 0) {
                beansMap.put(id, bean);
            } else if (orderFlag == 0) {//反馈消息时间一样时,非"下发成功"的反馈覆盖已有数据
                if (bean.getStatus() != ReplyStatusEnum.V_11.ordinal()) {
                    beansMap.put(id, bean);
                }
            }
        } else {
            beansMap.put(id, bean);
        }
    }

    /**
     * 指令重新下发
     *
     * @param id    指令id
     * @param tname 表名
     */
    public static void reSendCommand(Long id, String tname) {
        // Nothing happens if the command is missing or its count has reached the maximum; for
        // example, count 2 with maximum 3 sends once more and stores 3, after which no further
        // resend occurs.
        BaseCommandEntity command = nrvpMapper.selectCommand(id, tname);
        if (ObjectUtil.isNotNull(command)) {
            if (command.getSendNumber() < command.getMaxSendNumber()) {
                try {
                    // Blocks up to 10 seconds and always targets COMMAND_TOPIC_G4; if the send
                    // throws, the count and the resend log stay unchanged and the exception is
                    // only printed.
                    kafkaProducerTool.send(COMMAND_TOPIC_G4, command.getDid(), command.getSendCommand(), 10L, TimeUnit.SECONDS);
                    command.setSendNumber(command.getSendNumber() + 1);
                    nrvpMapper.updateSendNumber(id, tname, command.getSendNumber());
                    nrvpMapper.saveResendLog(command);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
