package org.calnenor.pmjay.kiazala;

import java.util.List;

/** One question of a case form: answered in free text, or by one of its options. */
public class Question {
    public enum Type {TEXT, OPTION}

    private final String id, text;
    private final Type type;
    private final List<String> options;
    private final ImageData image;
    private String answer;

    public Question(String id, String text, Type type, List<String> options, String answer, ImageData image) {
        this.id = id;
        this.text = text;
        this.type = type;
        this.options = options;
        this.answer = answer;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }

    /** May be null: not every question shows an image. */
    public ImageData getImage() {
        return image;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
