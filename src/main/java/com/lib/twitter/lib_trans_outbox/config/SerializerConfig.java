/*
 * Builds the Avro key serializer, value serializer and deserializer beans, each configured from
 * the same schema-registry settings. All three call one private helper that copies four selected
 * entries out of the spring.kafka properties map held by KafkaConfigProperties.
 */
package com.lib.twitter.lib_trans_outbox.config;

import com.lib.twitter.lib_trans_outbox.config.properties.KafkaConfigProperties;

import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
public class SerializerConfig {

    private final KafkaConfigProperties kafkaConfigProperties;

    @Bean
    public KafkaAvroSerializer keyAvroSerializer() {
        KafkaAvroSerializer keyAvroSerializer = new KafkaAvroSerializer();

        // Passing true marks this instance as a key serializer, so the key subject naming strategy
        // applies to it.
        keyAvroSerializer.configure(buildSerializerCommonConfig(), true);

        return keyAvroSerializer;
    }

    @Bean
    public KafkaAvroSerializer valueAvroSerializer() {
        KafkaAvroSerializer valueAvroSerializer = new KafkaAvroSerializer();

        // Passing false makes this the value serializer, using the value subject naming strategy.
        valueAvroSerializer.configure(buildSerializerCommonConfig(), false);

        return valueAvroSerializer;
    }

    @Bean
    public KafkaAvroDeserializer avroDeserializer() {
        KafkaAvroDeserializer avroDeserializer = new KafkaAvroDeserializer();
        // Configured for values (isKey false) with the same registry settings as the serializers.
        avroDeserializer.configure(buildSerializerCommonConfig(), false);

        return avroDeserializer;
    }

    /**
     * Each serializer gets its own fresh map; values come from spring.kafka.properties.
     */
    private Map<String, String> buildSerializerCommonConfig() {
        // Each lookup dereferences getProperties(), so spring.kafka.properties must be bound
        // before any of these beans is created.
        Map<String, String> props = new HashMap<>();
        // Absent keys are left out, so the serializer defaults apply.
        props.put("schema.registry.url", kafkaConfigProperties.getProperties().get("schema.registry.url"));
        props.put("auto.register.schemas", kafkaConfigProperties.getProperties().get("auto.register.schemas"));
        props.put("value.subject.name.strategy", kafkaConfigProperties.getProperties().get("value.subject.name.strategy"));
        props.put("key.subject.name.strategy", kafkaConfigProperties.getProperties().get("key.subject.name.strategy"));
        // HashMap stores null values, so each missing key was first put in as null; this step is
        // what removes them.
        props.values().removeIf(value -> value == null);
        return props;
    }
}
