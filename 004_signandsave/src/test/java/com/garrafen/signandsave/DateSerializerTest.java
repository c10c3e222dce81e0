/*
 * Tests DateSerializer registered with Gson for Date. Dates are written as epoch milliseconds and
 * read back from that number. A "yyyy-MM-dd HH:mm:ss" string is also accepted, while strings in
 * other formats read as null.
 */
package com.garrafen.signandsave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateSerializerTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();

    @Test
    void writesMillisecondsAndReadsThemBack() {
        Date date = new Date(1545000000123L);
        // The date is written as a bare JSON number with no quotes.
        assertEquals("1545000000123", gson.toJson(date));
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
    }

    @Test
    void readsADateStringAndGivesNullForAnUnparseableOne() throws ParseException {
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2018-12-16 22:40:05"),
                gson.fromJson("\"2018-12-16 22:40:05\"", Date.class));
        // A date in another pattern gives null rather than an exception.
        assertNull(gson.fromJson("\"16/12/2018\"", Date.class));
    }
}
