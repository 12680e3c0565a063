/*
 * Carries either a physical-return-button flag or a price, depending on which constructor ran; the
 * field that constructor skips keeps its Java default of false or 0, so a receiver must know which
 * kind it got.
 */
package com.alvitra.event;

public class UpdatePatientTransferPriceEvent {

    public UpdatePatientTransferPriceEvent(boolean isPhysicalReturnBtnClicked) {
        this.isPhysicalReturnBtnClicked = isPhysicalReturnBtnClicked;
    }

    private boolean isPhysicalReturnBtnClicked;
    private int price;

    public UpdatePatientTransferPriceEvent(int price) {
        this.price = price;
    }

    public boolean isPhysicalReturnBtnClicked() {
        return isPhysicalReturnBtnClicked;
    }

    public int getPrice() {
        return price;
    }
}
