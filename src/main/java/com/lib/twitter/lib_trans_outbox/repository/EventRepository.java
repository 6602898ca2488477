/*
 * Data access for outbox rows: besides standard CRUD keyed by string id, it reads the oldest
 * unpublished events and purges published ones in bounded batches.
 */
package com.lib.twitter.lib_trans_outbox.repository;

import com.lib.twitter.lib_trans_outbox.entity.Event;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EventRepository extends JpaRepository<Event, String> {
    /**
     * Oldest created_time first, capped by LIMIT; for example, batchSize 100 with 250 pending rows
     * returns the 100 earliest.
     */
    @Query(value = """
            SELECT * FROM outbox_events event
            WHERE event.published_status = false
            ORDER BY event.created_time ASC
            LIMIT :batchSize
            """, nativeQuery = true)
    List<Event> findUnEmittedEvents(@Param("batchSize") int batchSize);

    /**
     * Deletes at most batchSize published rows, earliest published_time first, and returns the
     * count removed; as a modifying query it needs an active transaction.
     */
    @Modifying
    @Query(value = """
            DELETE FROM outbox_events event
            WHERE event.id in
                (SELECT ev.id FROM outbox_events ev WHERE ev.published_status = true ORDER BY ev.published_time ASC LIMIT :batchSize)
            """, nativeQuery = true)
    int deleteEmittedEvents(@Param("batchSize") int batchSize);
}
