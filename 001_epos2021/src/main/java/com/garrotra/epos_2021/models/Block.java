package com.garrotra.epos_2021.models;

/** Result of ProductDao.getBlockName: the block a product belongs to. */
public class Block {
    public String id, name;
}
