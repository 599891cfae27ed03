/*
 * Package-private mutable holder for one long, accessed directly through the field.
 */
package com.util.value;

class LongValue {
    public long value;
}
