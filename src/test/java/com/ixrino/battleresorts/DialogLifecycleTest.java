/*
 * Checks DialogLifecycle through its calls alone: beginDialog returns 0 before onResume or while a
 * dialog is open, and otherwise a nonzero token that stops shouldRun until resolve gets that exact
 * token, which works once. After onFinishing or onDestroy, no dialog starts, and a later onResume
 * does not bring back running.
 */
package com.ixrino.battleresorts;

import static org.junit.Assert.*;

import org.junit.Test;

public class DialogLifecycleTest {
  private final DialogLifecycle lifecycle = new DialogLifecycle();

  @Test public void oneDialogAtATimeWhileRunningSettledOnceByItsOwnToken() {
    assertEquals(0, lifecycle.beginDialog());
    lifecycle.onResume();
    long first = lifecycle.beginDialog();
    assertNotEquals(0, first);
    assertFalse(lifecycle.shouldRun());
    assertEquals(0, lifecycle.beginDialog());
    // Zero is the refusal value from beginDialog, so it must never settle a dialog; first + 1
    // checks that only the exact token is accepted.
    assertFalse(lifecycle.resolve(0));
    assertFalse(lifecycle.resolve(first + 1));
    assertTrue(lifecycle.resolve(first));
    assertFalse(lifecycle.resolve(first));
    long second = lifecycle.beginDialog();
    assertFalse(lifecycle.resolve(first));
    assertTrue(lifecycle.resolve(second));
    assertTrue(lifecycle.shouldRun());
    lifecycle.onFinishing();
    assertEquals(0, lifecycle.beginDialog());
    DialogLifecycle destroyed = new DialogLifecycle();
    destroyed.onDestroy();
    destroyed.onResume();
    assertFalse(destroyed.shouldRun());
    assertEquals(0, destroyed.beginDialog());
  }
}
