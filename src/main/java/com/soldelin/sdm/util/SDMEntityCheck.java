package com.soldelin.sdm.util;

import com.soldelin.sdm.model.SDMEntity;

/**
 * function that checks an SDMEntity and returns a Boolean
 */
public class SDMEntityCheck extends SDMFunction<SDMEntity, Boolean> {
}
