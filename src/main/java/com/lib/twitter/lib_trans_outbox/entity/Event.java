/*
 * JPA entity for one outbox_events row: a message bound for a topic, with its serialized key and
 * payload, the entity it came from, and its delivery bookkeeping. Columns marked updatable = false
 * are written only on insert, so later saves change only the status, partition, retry and time
 * fields.
 */
package com.lib.twitter.lib_trans_outbox.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "outbox_events")
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Setter
public class Event {
    /**
     * No generator is declared, so the creator must set the id before saving.
     */
    @Id
    @Column(name = "id")
    private String id;
    @Column(name = "idempotency_key", updatable = false)
    private String idempotencyKey;
    /**
     * Nothing sets this automatically, yet the unpublished-event query orders by it, so creators
     * should fill it in.
     */
    @Column(name = "created_time", updatable = false)
    private Timestamp createdTime;
    @Column(name = "published_time")
    private Timestamp publishedTime;
    @Column(name = "root_entity_type", updatable = false)
    private String rootEntityType;
    @Column(name = "root_entity_id", updatable = false)
    private String rootEntityId;
    @Column(name = "event_type", updatable = false)
    private String eventType;
    @Column(name = "partition_id")
    private String partitionId;
    /**
     * Bean Validation rejects a null topic whenever validation runs on this entity.
     */
    @Column(name = "topic", updatable = false)
    @NotNull
    private String topic;
    @Column(name = "key", updatable = false)
    private byte[] key;
    @Column(name = "payload", updatable = false)
    private byte[] payload;
    /**
     * Because this flag and the retry count are primitives, a builder that leaves them unset
     * yields false and 0, so a new event starts unpublished with no retries.
     */
    @Column(name = "published_status")
    private boolean publishedStatus;
    @Column(name = "retry_count")
    private int retryCount;
    @Column(name = "updated_time")
    private Timestamp updatedTime;
    @Column(name = "ack_time")
    private Timestamp ackTime;


    /**
     * Runs only before an update is flushed, not on insert, so updatedTime stays null until the
     * first change unless the builder set it.
     */
    @PreUpdate
    protected void onUpdate() {
        this.updatedTime = new Timestamp(System.currentTimeMillis());
    }
}
