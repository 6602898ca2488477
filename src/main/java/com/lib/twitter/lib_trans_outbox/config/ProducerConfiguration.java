/*
 * Builds the Kafka producer that the outbox sends through, passing Spring Boot's Kafka producer
 * properties straight through and treating keys and values as raw byte arrays, because each stored
 * event already holds its serialized key and payload.
 */
package com.lib.twitter.lib_trans_outbox.config;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProducerConfiguration {

    @Bean
    public Producer<byte[], byte[]> outboxProducer(KafkaProperties kafkaProperties) {
        // Serializer instances passed to the constructor take the place of any key or value
        // serializer named in the properties, so the stored bytes go out unchanged.
        return new KafkaProducer<>(kafkaProperties.buildProducerProperties(),
                new ByteArraySerializer(), new ByteArraySerializer());
    }
}
