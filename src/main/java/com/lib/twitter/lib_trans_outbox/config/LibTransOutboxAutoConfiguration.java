/*
 * Groups the outbox library's setup: it imports the producer, scheduled-pool and serializer
 * configurations, then scans the library package for components and registers it as an
 * auto-configuration package, so its entities and repositories are picked up.
 */
package com.lib.twitter.lib_trans_outbox.config;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        ProducerConfiguration.class,
        ScheduledPoolConfig.class,
        SerializerConfig.class
})
@ComponentScan(basePackages = "com.lib.twitter.lib_trans_outbox")
@AutoConfigurationPackage(basePackages = "com.lib.twitter.lib_trans_outbox")
public class LibTransOutboxAutoConfiguration {
}
