package com.hp.jcore.framework;

/**
 * Stand-in for the host framework: what the host hands a component when it
 * initializes it. Nothing of it is read by the components here.
 */
public class ComponentInfo
{
}
