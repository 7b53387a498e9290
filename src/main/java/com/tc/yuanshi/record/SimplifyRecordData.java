package com.tc.yuanshi.record;

/**
 * Compact record holding a position, a count and two span values. Equality is based on id alone.
 */
class SimplifyRecordData
{
    int id;
    float la;
    float lo;
    int count;
    int laSpanE;
    int loSpanE;

    public SimplifyRecordData(int id, float la, float lo, int count, int latitudeSpanE, int longitudeSpanE)
    {
        this.id = id;
        this.la = la;
        this.lo = lo;
        this.count = count;
        this.laSpanE = latitudeSpanE;
        this.loSpanE = longitudeSpanE;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two instances with the same id are equal even if their position or count differ.
        return ((SimplifyRecordData) o).id == this.id;
    }

    @Override
    public int hashCode()
    {
        // Equal records share their id, so the id keeps hashing in step with equals.
        return id;
    }
}
