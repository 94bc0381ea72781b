/*
 * Callback interface that receives progress as a position out of a total size.
 */
package com.quamenix.application.func;

public interface CallableFunc {
    void progress_fn( int pos, int total_size );
}
