package com.soldelin.sdm.util;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;

/**
 * implements an interface for asynchronous data query
 *
 */
public class SDMFunction<IN, OUT> implements Serializable {

    /**
     * input of an asynchronous data query
     */
    private IN input;

    /**
     * construct the asynchronous function with defined input
     *
     * @param in input for an asynchronous data query
     */
    public SDMFunction(IN in) {
        this.setInput(in);
    }

    /**
     * construct an empty function
     */
    public SDMFunction() {
    }

    /**
     * Applies this function to the given argument.
     *
     * @param input the function argument
     */
    public OUT compute(IN input) {
        // Subclasses must override this. Calling the base version always throws.
        throw new NotImplementedException("Not implemented!");
    }

    /**
     * apply the child function to its own input parameter
     *
     * @return output of the child function
     */
    public synchronized OUT computeInput() {
        // Synchronized with setInput, so the input cannot be replaced while compute runs.
        return compute(this.input);
    }

    /**
     * set the input parameter of the child
     *
     * @param input input parameter of the child
     */
    public synchronized void setInput(IN input) {
        this.input = input;
    }
}
