/*
 * Hands out a Logger for a given name.
 */
package com.braberix.headstart.spi;

import com.braberix.util.logging.Logger;

public interface LoggerManager {

    Logger getLogger(String name);
}
