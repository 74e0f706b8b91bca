/*
 * Runs one jar in two roles. With a leading worker argument it hands the remaining arguments to
 * SdkWorker and returns without starting Spring; otherwise it boots the Spring application with
 * scheduling and async execution enabled.
 */
package com.valbetix.archive;

import com.valbetix.archive.worker.SdkWorker;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动入口。{@code worker <pull|decrypt|media> ...} 只运行 SdkWorker（由 ArchivePullService 在子进程中调用），
 * 其余参数启动 Spring 应用。
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
public class ArchiveApplication {

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "worker".equals(args[0])) {
            // The worker token is dropped first, so SdkWorker sees only its subcommand and
            // operands: worker pull a b arrives as pull a b.
            SdkWorker.run(Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        SpringApplication.run(ArchiveApplication.class, args);
    }
}
