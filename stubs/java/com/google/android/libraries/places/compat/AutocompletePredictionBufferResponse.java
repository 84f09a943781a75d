package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Places compat library's prediction result (see Places): a data buffer over the
 * predictions, so that DataBufferUtils.freezeAndClose can copy them out.
 */
public class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction> {
    private final List<AutocompletePrediction> predictions;
    private boolean closed;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public Bundle getMetadata() {
        return null;
    }

    @Override
    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    @Override
    public Iterator<AutocompletePrediction> singleRefIterator() {
        // Unlike the library's single-reference iterator, which reuses one object across next()
        // calls, this returns the list's plain iterator of distinct predictions.
        return iterator();
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public void release() {
        predictions.clear();
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
