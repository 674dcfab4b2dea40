package com.soldelin.sdm.info;

import com.soldelin.sdm.model.SDMEntity;

/**
 * SDMInfoSource simply wraps a source entity and updates isReady and isFull fields depending
 * on the source.
 */
public class SDMInfoSource extends SDMEntity
{
    private SDMEntity infoSource;

    public SDMInfoSource(SDMEntity source)
    {
        setInfoSource(source);
    }

    public void setInfoSource(SDMEntity source)
    {
        infoSource = source;
        // A null source is stored but leaves ready and full untouched. Ready becomes true whatever
        // the source's readiness; only fullness is copied.
        if (source != null)
        {
            setFull(source.isFull());
            setReady(true);
        }
    }

    public SDMEntity getInfoSource()
    {
        return infoSource;
    }
}
