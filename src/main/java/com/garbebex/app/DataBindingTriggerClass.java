package com.garbebex.app;

/**
 * This class simply exists so that the use of data binding is detected
 * in the app's android source.
 */
public class DataBindingTriggerClass {

}
