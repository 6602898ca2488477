package io.confluent.kafka.serializers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Stand-in for Confluent's serializer, not served here: magic byte 0, the schema id, then the Avro
 * body. An in-memory registry per schema.registry.url replaces the registry server.
 */
public class KafkaAvroSerializer implements Serializer<Object> {

    private static final Map<String, CopyOnWriteArrayList<Schema>> REGISTRIES = new HashMap<>();

    private CopyOnWriteArrayList<Schema> registry;

    static synchronized CopyOnWriteArrayList<Schema> registry(Map<String, ?> configs) {
        Object url = Objects.requireNonNull(configs.get("schema.registry.url"), "schema.registry.url is required");
        return REGISTRIES.computeIfAbsent(url.toString(), key -> new CopyOnWriteArrayList<>());
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        registry = registry(configs);
    }

    @Override
    @SneakyThrows
    public byte[] serialize(String topic, Object data) {
        Schema schema = GenericData.get().induce(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        registry.addIfAbsent(schema);
        // Here the id is the schema's position in an in-memory list shared per URL; Confluent's
        // serializer registers the schema with the registry server and writes the id that the
        // server returns.
        out.writeBytes(ByteBuffer.allocate(5).put((byte) 0).putInt(registry.indexOf(schema)).array());
        new GenericDatumWriter<>(schema).write(data, EncoderFactory.get().directBinaryEncoder(out, null));
        return out.toByteArray();
    }
}
