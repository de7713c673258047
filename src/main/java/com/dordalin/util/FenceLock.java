package com.dordalin.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock FenceManager shares between its callers; they use only tryLock() and unlock().
 */
public class FenceLock extends ReentrantLock {
}
