/*
 * Stand-in for the maker's outside library (sunyu toolkit), not its code: sends through
 * kafka-clients.
 */
package sunyu.toolkit.kafka.producer;

import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaProducerTool {

    private final KafkaProducer<String, String> producer;

    public KafkaProducerTool(String brokers) {
        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        producer = new KafkaProducer<>(props);
    }

    /**
     * Sends asynchronously; the callback gets the record and its metadata, or the failure.
     */
    public void send(String topic, String key, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
        producer.send(record, (metadata, exception) -> {
            if (exception == null) {
                callback.onSuccess(new SendResult<>(record, metadata));
            } else {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Sends and waits for the broker's acknowledgement.
     */
    public void send(String topic, String key, String value, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        producer.send(new ProducerRecord<>(topic, key, value)).get(timeout, unit);
    }
}
