/*
 * Runtime annotation naming a Kafka topic, its partitions and optional initial offsets; the empty
 * @Target lets it appear only nested inside other annotations.
 */
package org.springframework.kafka.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface TopicPartition {

	String topic();

	/**
	 * The partitions or expressions.
	 * @return the partitions.
	 */
	String partitions();

	PartitionOffset[] partitionOffsets() default {};

}
