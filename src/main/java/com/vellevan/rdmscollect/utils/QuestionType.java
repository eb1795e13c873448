package com.vellevan.rdmscollect.utils;

/**
 * The kinds of question the report screen handles, and the server's question-type ids for them
 * (QMDTO.QTID, refQuestionTypeID). The id of each constant is given with it; the server's data uses
 * the same numbers.
 */
public enum QuestionType {
    barcode(1),
    polyline(2),
    polygon(3),
    mult(4),
    choice(5),
    dropdownlist(6),
    rx(7),
    mgrs(8),
    numstring(9),
    num(10),
    text(11),
    lookup(12),
    date(13),
    time(14),
    datetime(15),
    audio(16),
    validatecategory(17);

    private final int id;

    QuestionType(int id) {
        this.id = id;
    }

    /**
     * Returns the kind for a server question-type id; an unknown id is a text question (never null).
     */
    public static QuestionType questionTypeOf(int qtid) {
        for (QuestionType qt : values()) {
            if (qt.id == qtid)
                return qt;
        }
        return text;
    }
}
