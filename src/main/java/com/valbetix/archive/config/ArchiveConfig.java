/*
 * Registers three beans: a plain RestTemplate, a RedisTemplate that writes keys and hash keys as
 * plain strings, and a MyBatis-Plus interceptor that adds paging to selectPage queries.
 */
package com.valbetix.archive.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.web.client.RestTemplate;

/**
 * 注入所需而 Spring Boot 不提供的 Bean
 */
@Configuration
public class ArchiveConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /** 字符串键的 RedisTemplate */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Only key serializers are replaced, so values and hash values keep RedisTemplate's
        // default JDK serialization and are not stored as readable strings.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        return template;
    }

    /** 分页插件：没有它 selectPage 不分页，总数恒为 0 */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The dialect decides how the interceptor writes the limit clause and the count query, and
        // it is fixed to MariaDB whatever database the connection factory points at.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
