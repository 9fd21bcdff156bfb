/** 게임에서 사용할 이벤트 추상 클래스
 */

public abstract class EventHandler {
    
    /**
     * Lifecycle and key callbacks that each game event handler has to implement.
     */
    public abstract void onHide();
    
    public abstract void onShow();
    
    public abstract void onKeyDown(int code);
    
    // Key를 눌렀다가 떼었을 시의 이벤트 핸들러
    public abstract void onKeyUp(int code);
    
    public abstract void onPaint();
    
    public abstract void onUpdate();
}
