/*
 * Integration tests for EventEmitter and EventRepository against embedded Kafka. Events are saved
 * straight to the table with Avro-encoded keys and payloads, emit and delete are called by hand,
 * and the results are checked in Kafka and in the table. The hour-long delays keep the scheduled
 * jobs from firing during a test, and a batch size of 2 is small enough for three events to
 * overflow one run.
 */
package com.example.outbox;

import static org.junit.jupiter.api.Assertions.*;

import com.lib.twitter.lib_trans_outbox.entity.Event;
import com.lib.twitter.lib_trans_outbox.repository.EventRepository;
import com.lib.twitter.lib_trans_outbox.service.EventEmitter;

import io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.transaction.TransactionSystemException;

@SpringBootTest(classes = OutboxExample.class,
        properties = {"outbox.batch-size=2", "outbox.emit-delay-ms=3600000", "outbox.delete-delay-ms=3600000"})
@EmbeddedKafka(kraft = true, partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class OutboxTest {

    @Autowired
    EventRepository eventRepository;
    @Autowired
    EventEmitter eventEmitter;
    @Autowired
    KafkaAvroSerializer keyAvroSerializer;
    @Autowired
    KafkaAvroSerializer valueAvroSerializer;
    @Autowired
    KafkaAvroDeserializer avroDeserializer;

    @Test
    void emitPublishesInCreationOrderAndHoldsEventsBehindAFailedSend() {
        eventRepository.deleteAll();
        // Saved in the order 3, 1, 2, so the expected output 1, 2, 3 shows that emit follows
        // creation time, not save order.
        for (int n : new int[] {3, 1, 2}) {
            save("tweets", n, false);
        }
        // Two runs are needed: with a batch size of 2, the first run sends events 1 and 2 and the
        // second sends event 3.
        eventEmitter.emit();
        eventEmitter.emit();
        List<Object> received = new ArrayList<>();
        try (var consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps(System.getProperty("spring.kafka.bootstrap-servers"), "test"), avroDeserializer, avroDeserializer)) {
            consumer.subscribe(List.of("tweets"));
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), 3)
                    .forEach(record -> received.addAll(List.of(record.key(), record.value())));
        }
        assertEquals(List.of("k1", tweet(1), "k2", tweet(2), "k3", tweet(3)), received);
        // At this point every event in the table has been published; partition 0 follows from the
        // topic having one partition.
        eventRepository.findAll().forEach(event -> assertTrue(event.getPartitionId().equals("0")
                && event.getPublishedTime() != null && event.getAckTime() != null && event.getUpdatedTime() != null));
        // A topic name with spaces and "!" is invalid, so its send fails. Event 4 was created
        // before event 5, so it counts one retry while event 5 stays unsent with a retry count of
        // 0.
        save("not a topic!", 4, false);
        save("tweets", 5, false);
        eventEmitter.emit();
        assertEquals(List.of(1, 0), eventRepository.findUnEmittedEvents(2).stream().map(Event::getRetryCount).toList());
    }

    @Test
    void eventNeedsTopicAndQueriesTakeOldestFirstUpToBatchSize() {
        eventRepository.deleteAll();
        // Saving an event with no topic is expected to fail at commit with
        // TransactionSystemException.
        assertThrows(TransactionSystemException.class, () -> save(null, 4, false));
        // Each n gives one new and one published event, both created n milliseconds after the
        // epoch.
        for (int n : new int[] {2, 1, 3}) {
            save("tweets", n, false);
            save("tweets", n, true);
        }
        // Of the three unpublished events, only the two oldest come back, in creation order, even
        // though they were saved as 2, 1, 3.
        assertEquals(List.of("new-1", "new-2"), eventRepository.findUnEmittedEvents(2).stream().map(Event::getId).toList());
        eventEmitter.delete();
        // Six events minus the two published ones deleted leaves four; published-3, the newest
        // published event, survives the capped delete.
        assertEquals(4, eventRepository.count());
        assertTrue(eventRepository.existsById("published-3"));
    }

    private static Object tweet(int n) {
        return new GenericRecordBuilder(SchemaBuilder.record("Tweet").fields().requiredString("text").endRecord())
                .set("text", "tweet " + n).build();
    }

    private void save(String topic, int n, boolean published) {
        // The id prefix tells published events from new ones, and both timestamps equal n, so
        // creation order follows n.
        eventRepository.save(Event.builder().id((published ? "published-" : "new-") + n).topic(topic)
                .createdTime(new Timestamp(n)).publishedStatus(published).publishedTime(new Timestamp(n))
                .key(keyAvroSerializer.serialize(topic, "k" + n)).payload(valueAvroSerializer.serialize(topic, tweet(n)))
                .build());
    }
}
