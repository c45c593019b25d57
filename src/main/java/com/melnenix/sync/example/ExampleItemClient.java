package com.melnenix.sync.example;

import com.melnenix.sync.server.AbstractServerSideClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example's server-side client: logs each {@link ExampleItem} it receives.
 */
public class ExampleItemClient extends AbstractServerSideClient<ExampleItem> {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleItemClient.class);

    public void sync(ExampleItem dto) {
        LOG.info("Received " + dto);
    }
}
