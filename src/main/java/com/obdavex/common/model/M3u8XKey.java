/*
 * Chainable holder for one key line's attributes plus the key and IV bytes, which stay null until
 * filled.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An #EXT-X-KEY line; the key and IV bytes are filled in when the first segment using it is built.
 */
@Data
@Accessors(chain = true)
public class M3u8XKey {
    private String method;
    private String uri;
    /**
     * Hexadecimal with its 0x prefix, or null.
     */
    private String iv;
    private byte[] keyByte;
    private byte[] ivByte;
}
