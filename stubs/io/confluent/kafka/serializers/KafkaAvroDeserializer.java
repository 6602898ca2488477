package io.confluent.kafka.serializers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.util.Utf8;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Stand-in for Confluent's deserializer, not served here: reads what
 * {@link KafkaAvroSerializer} writes.
 */
public class KafkaAvroDeserializer implements Deserializer<Object> {

    private List<Schema> registry;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        registry = KafkaAvroSerializer.registry(configs);
    }

    @Override
    @SneakyThrows
    public Object deserialize(String topic, byte[] data) {
        // Unlike Confluent's deserializer, this stub does not check the magic byte and looks
        // schema ids up in memory instead of on a registry server.
        Object datum = new GenericDatumReader<>(registry.get(ByteBuffer.wrap(data, 1, 4).getInt()))
                .read(null, DecoderFactory.get().binaryDecoder(data, 5, data.length - 5, null));
        return datum instanceof Utf8 ? datum.toString() : datum;
    }
}
