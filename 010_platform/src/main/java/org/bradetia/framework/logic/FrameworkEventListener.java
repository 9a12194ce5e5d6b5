package org.bradetia.framework.logic;

import java.util.EventListener;

/** Listener for events of the processing framework (jobs and their state changes). */
public interface FrameworkEventListener extends EventListener
{
}
