/*
 * Binds spring.kafka configuration; only the free-form properties map is captured, and it stays
 * null when no such entries are set.
 */
package com.lib.twitter.lib_trans_outbox.config.properties;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.kafka")
public class KafkaConfigProperties {

    @Getter
    @Setter
    private Map<String, String> properties;

}
