/*
 * Copies an existing TsRequest through its BC object and filename, and adds a delegatee id stored
 * as text for getDelegatee.
 */
package com.beldeza.tsp;

public class TsRequestInternal extends TsRequest {
    private String delegatee;

    public TsRequestInternal(TsRequest theTsRequest, Long delegatee) {
        super(theTsRequest.toBCObject());
        // A null delegatee throws NullPointerException here.
        this.delegatee = delegatee.toString();
        this.setFilename(theTsRequest.getFilename());
    }

    @Override
    String getDelegatee() {
        return delegatee;
    }

    void setDelegatee(String delegatee) {
        this.delegatee = delegatee;
    }
}
