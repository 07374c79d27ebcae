/*
 * Stand-in for the relocated copy of Spring Kafka's SendResult inside the maker's outside library:
 * a sent record and its metadata.
 */
package kafka.producer.org.springframework.kafka.support;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SendResult<K, V> {

    public final ProducerRecord<K, V> producerRecord;
    public final RecordMetadata recordMetadata;

    public SendResult(ProducerRecord<K, V> producerRecord, RecordMetadata recordMetadata) {
        this.producerRecord = producerRecord;
        this.recordMetadata = recordMetadata;
    }
}
