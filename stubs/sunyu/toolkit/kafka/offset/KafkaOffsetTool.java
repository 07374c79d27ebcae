/*
 * Stand-in for the maker's outside library (sunyu toolkit), not its code: offsets through
 * kafka-clients, the group's offsets kept as the Kafka group's committed offsets. The ZooKeeper
 * address is accepted and not used.
 */
package sunyu.toolkit.kafka.offset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaOffsetTool {

    private final String topics;
    private final KafkaConsumer<String, String> consumer;

    public KafkaOffsetTool(String zookeeper, String brokers, String topics, String group) {
        this.topics = topics;
        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        props.put("group.id", group);
        props.put("enable.auto.commit", "false");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        consumer = new KafkaConsumer<>(props);
    }

    public synchronized Map<TopicAndPartition, Long> getLatestOffset() {
        return toTopicAndPartition(consumer.endOffsets(partitions()));
    }

    public synchronized Map<TopicAndPartition, Long> getEarliestOffset() {
        return toTopicAndPartition(consumer.beginningOffsets(partitions()));
    }

    /**
     * The group's committed offsets; a partition without one starts at 0.
     */
    public synchronized Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        consumer.committed(new HashSet<>(partitions())).forEach((tp, committed) ->
                offsets.put(new TopicAndPartition(tp.topic(), tp.partition()), committed == null ? 0L : committed.offset()));
        return offsets;
    }

    /**
     * Moves each offset into its partition's [earliest, latest] range, in place.
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> earliest = getEarliestOffset();
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        offsets.replaceAll((tp, offset) -> Math.min(Math.max(offset, earliest.get(tp)), latest.get(tp)));
    }

    public synchronized void writeOffset(String topic, int partition, long offset) {
        consumer.commitSync(Collections.singletonMap(new TopicPartition(topic, partition), new OffsetAndMetadata(offset)));
    }

    private List<TopicPartition> partitions() {
        List<TopicPartition> partitions = new ArrayList<>();
        for (String topic : topics.split(",")) {
            consumer.partitionsFor(topic).forEach(info -> partitions.add(new TopicPartition(topic, info.partition())));
        }
        return partitions;
    }

    private static Map<TopicAndPartition, Long> toTopicAndPartition(Map<TopicPartition, Long> offsets) {
        Map<TopicAndPartition, Long> result = new HashMap<>();
        offsets.forEach((tp, offset) -> result.put(new TopicAndPartition(tp.topic(), tp.partition()), offset));
        return result;
    }
}
