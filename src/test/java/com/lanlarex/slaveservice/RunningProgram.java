package com.lanlarex.slaveservice;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Runs SlaveServiceMain in this JVM, one run a test class, on a registry file, and types lines on
 * the unit stand-in's console.
 */
class RunningProgram
{
    private static PipedOutputStream _console;

    static void start(String... registryLines) throws IOException
    {
        File registry = File.createTempFile("registry", ".properties");
        registry.deleteOnExit();
        Files.write(registry.toPath(), Arrays.asList(registryLines));
        System.setProperty("janos.registry", registry.getPath());
        // the stand-in takes its console from System.in when it loads
        _console = new PipedOutputStream();
        System.setIn(new PipedInputStream(_console));

        Thread main = new Thread(() -> SlaveServiceMain.main(new String[0]));
        main.setDaemon(true);
        main.start();
    }

    static void type(String line) throws IOException
    {
        _console.write((line + "\n").getBytes());
        _console.flush();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline) fail(what);
            Thread.sleep(5);
        }
    }
}
