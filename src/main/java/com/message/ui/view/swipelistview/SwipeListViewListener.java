package com.message.ui.view.swipelistview;

/**
 * 滑动列表接口
 * 
 * A Swipe Listener for SwipeListView
 */
public interface SwipeListViewListener {

    /**
     * 当打开View时回调，position参数表示打开View所在位置，toRight参数表示打开View方向(向左、向右)
     *
     * @param position
     * @param toRight
     */
    void onOpened(int position, boolean toRight);

    /**
     * 当关闭View时回调，position参数表示关闭View所在位置，fromRight参数表示关闭View方向(向左、向右)
     * @param position
     * @param fromRight
     */
    void onClosed(int position, boolean fromRight);

    /**
     * 通知item的占比
     *  When the user moves the item
     * @param position
     * @param x
     */
    void onMove(int position, float x);

    /**
     * 开始打开item
     */
    void onStartOpen(int position, int action, boolean right);

    /**
     *  开始关闭item
     * @param position
     * @param right
     */
    void onStartClose(int position, boolean right);

    /**
     * When you click an item, send back a click item
     * @param position
     */
    void onClickFrontView(int position);

    /**
     * 点击item后面的布局
     *  When you click an item back, you can send the click on the item back
     * @param position
     */
    void onClickBackView(int position);

    /**
     *  Notifies when dismiss
     * @param reverseSortedPositions All dismissed positions
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * 通知列表是否打开选择模式
     * Start choice
     *
     */
    void onChoiceStarted();

    /**
     * End choice
     */
    void onChoiceEnded();

    /**
     * 选中的item改变，boolean表示是否选中
     *
     * @param selectedItemCount
     * @param isSelected
     */
    void onChoiceChanged(int selectedItemCount, boolean isSelected);

    /**
     * 通知改变列表显示模式
     * @param selectedItemCount
     * @return
     */
    int onChangeSwipeMode(int selectedItemCount);

    /**
     * Takes no arguments, so a listener must read the list itself to learn what changed.
     */
    void onListChanged();

    /**
     * 到达顶部
     */
    void onFirstListItem();

    /**
     * 到达底部
     */
    void onLastListItem();
}
