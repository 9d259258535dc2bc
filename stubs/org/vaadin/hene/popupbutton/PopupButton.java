package org.vaadin.hene.popupbutton;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Vaadin Directory add-on PopupButton, which is not served on Maven Central. It
 * holds only the members this project calls. It is a plain Button, so the stock widgetset draws
 * it: a click shows its content in a Window on the button's UI, a second click or closing that
 * window hides it, and each change is reported to the visibility listeners.
 */
public class PopupButton extends Button {

    private final List<PopupVisibilityListener> visibilityListeners = new ArrayList<>();
    private final Window popup = new Window();

    public PopupButton(String caption) {
        super(caption);
        popup.setCaption(caption);
        popup.center();
        popup.addCloseListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
                fireVisibilityChange(false);
            }
        });
        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(ClickEvent event) {
                if (popup.isAttached()) {
                    popup.close();
                } else {
                    getUI().addWindow(popup);
                    fireVisibilityChange(true);
                }
            }
        });
    }

    public void setContent(Component content) {
        popup.setContent(content);
    }

    public void addPopupVisibilityListener(PopupVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    private void fireVisibilityChange(boolean popupVisible) {
        PopupVisibilityEvent event = new PopupVisibilityEvent(this, popupVisible);
        for (PopupVisibilityListener listener : visibilityListeners) {
            listener.popupVisibilityChange(event);
        }
    }

    public interface PopupVisibilityListener extends Serializable {
        void popupVisibilityChange(PopupVisibilityEvent event);
    }

    public static class PopupVisibilityEvent extends Component.Event {
        private final boolean popupVisible;

        public PopupVisibilityEvent(PopupButton source, boolean popupVisible) {
            super(source);
            this.popupVisible = popupVisible;
        }

        public boolean isPopupVisible() {
            return popupVisible;
        }
    }
}
