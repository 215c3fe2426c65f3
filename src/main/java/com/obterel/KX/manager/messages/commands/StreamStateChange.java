/*
 * Captures a holder's state for one stream type when built, so isChanged compares the new state
 * with the value before any setState. StreamStateUpdateTask reads the fields later.
 */
package com.obterel.KX.manager.messages.commands;

import device.BiTReceiverHolder;

class StreamStateChange {
    public BiTReceiverHolder _tx;
    public byte _streamType;
    public byte _state;
    public byte _oldState;

    public StreamStateChange(BiTReceiverHolder tx, byte streamType, byte state) {
        _tx = tx;
        _streamType = streamType;
        _state = state;
        _oldState = tx.getStreamStates().getState(streamType);
    }

    public boolean isChanged() {
        return (_state != _oldState);
    }
}
