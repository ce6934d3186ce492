package m2.core.dbwatcher.modifier;

import m2.core.dbwatcher.HtmlTagRemover;

/**
 * Html 태그를 삭제하는 Modifier 클래스. 본 필드의 값을 수정하는 것이 아닌 복사된 값을 수정해서 생성한다.
 */
public class HtmlTagRemoveModifier implements FieldModifier {

    private HtmlTagRemover remover;

    /**
     * Reused by every modify call, so one instance must not be shared between threads.
     */
    private StringBuilder buffer;

    /** Constructor */
    public HtmlTagRemoveModifier() {
        this.remover = new HtmlTagRemover();
        this.buffer = new StringBuilder();
    }

    /**
     * Html Tag를 삭제하고 값을 반환한다<br>
     * Create a new string without html tag. 
     * 
     * @param original
     */
    @Override
    public String modify(String original) {
        // Null passes through as null rather than becoming an empty string.
        if (original == null) {
            return null;
        }

        // clear buffer;
        this.buffer.setLength(0);
        this.remover.removeTag(this.buffer, original);

        char[] chars = new char[this.buffer.length()];
        this.buffer.getChars(0, this.buffer.length(), chars, 0);

        return new String(chars);
    }
}
