/*
 * Runs two scheduled jobs over the event table, and both take batchSize as their limit. The emit
 * job sends unpublished events to Kafka one at a time and writes the outcome back to each event.
 * The delete job removes published events.
 */
package com.lib.twitter.lib_trans_outbox.service;

import com.lib.twitter.lib_trans_outbox.entity.Event;
import com.lib.twitter.lib_trans_outbox.repository.EventRepository;

import java.sql.Timestamp;

import lombok.RequiredArgsConstructor;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Publishes events in creation order: a failed send counts a retry and ends the batch, so that no
 * later event overtakes it. Deletes published events.
 */
@Service
@RequiredArgsConstructor
public class EventEmitter {

    private final EventRepository eventRepository;
    private final Producer<byte[], byte[]> producer;

    @Value("${outbox.batch-size:100}")
    private int batchSize;

    /**
     * The fixed delay is measured from the end of the previous run, so a slow batch is never
     * overlapped by the next run.
     */
    @Scheduled(fixedDelayString = "${outbox.emit-delay-ms:1000}", initialDelayString = "${outbox.emit-delay-ms:1000}")
    public void emit() {
        for (Event event : eventRepository.findUnEmittedEvents(batchSize)) {
            // Taken before the send, so publishedTime marks when the attempt began, while ackTime,
            // set after get() returns, marks the broker's acknowledgement.
            Timestamp publishedTime = new Timestamp(System.currentTimeMillis());
            try {
                // get() blocks until the broker acknowledges or fails, which keeps the sends
                // strictly one after another; the partition from the returned metadata is stored
                // as text.
                event.setPartitionId(String.valueOf(producer.send(
                        new ProducerRecord<>(event.getTopic(), event.getKey(), event.getPayload())).get().partition()));
            } catch (Exception e) {
                event.setRetryCount(event.getRetryCount() + 1);
                eventRepository.save(event);
                // Returning instead of continuing leaves every later event in this batch unsent
                // until a later run.
                return;
            }
            event.setAckTime(new Timestamp(System.currentTimeMillis()));
            event.setPublishedTime(publishedTime);
            event.setPublishedStatus(true);
            eventRepository.save(event);
        }
    }

    @Transactional
    @Scheduled(fixedDelayString = "${outbox.delete-delay-ms:60000}", initialDelayString = "${outbox.delete-delay-ms:60000}")
    public void delete() {
        // Removes at most batchSize published events per run; in the test, with a batch size of 2
        // and three published events, one remains.
        eventRepository.deleteEmittedEvents(batchSize);
    }
}
