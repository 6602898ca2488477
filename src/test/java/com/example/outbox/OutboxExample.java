/*
 * Starts a single-broker embedded Kafka in KRaft mode, sets its address as the
 * spring.kafka.bootstrap-servers system property, and then boots the application against it.
 */
package com.example.outbox;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

@SpringBootApplication
public class OutboxExample {

    public static void main(String[] args) {
        new EmbeddedKafkaKraftBroker(1, 1).brokerListProperty("spring.kafka.bootstrap-servers").afterPropertiesSet();
        SpringApplication.run(OutboxExample.class, args);
    }
}
