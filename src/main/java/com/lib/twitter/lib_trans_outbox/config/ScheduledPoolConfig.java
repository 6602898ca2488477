/*
 * Turns on Spring scheduling and supplies the scheduler that runs the outbox's @Scheduled jobs.
 */
package com.lib.twitter.lib_trans_outbox.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class ScheduledPoolConfig {

    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // A thread for each scheduled job: publishing and deleting.
        taskScheduler.setPoolSize(2);
        return taskScheduler;
    }
}
