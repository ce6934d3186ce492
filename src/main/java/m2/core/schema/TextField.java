package m2.core.schema;

/**
 * 
 *
 * Text 필드의 확장을 위한 Marker 인터페이스
 */
public interface TextField {

}
