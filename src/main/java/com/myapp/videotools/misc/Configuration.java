package com.myapp.videotools.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings from the videotools.properties resource; a system property of the same key, given as
 * -Dkey=value, overrides the shipped value.
 */
public class Configuration {

    private static final String RESOURCE = "/videotools.properties";
    private static final Configuration INSTANCE = new Configuration();

    private final Properties properties = new Properties();

    private Configuration() {
        // Read once when the class is initialised; an exception here fails class initialisation,
        // so no instance is ever available.
        try (InputStream in = Configuration.class.getResourceAsStream(RESOURCE)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + RESOURCE, e);
        }
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        // A system property wins over the file; the result is null if neither has the key.
        return System.getProperty(key, properties.getProperty(key));
    }
}
