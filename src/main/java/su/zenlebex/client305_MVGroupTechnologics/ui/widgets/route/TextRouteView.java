/*
 * Lays out an order's route as a vertical list of stops: the source, the via stops and the
 * destination, each as word-wrapped name and address text. A marker column runs at the left, with
 * a line joining the first and last markers. The same layoutAndDraw pass serves two callers:
 * onMeasure runs it without a canvas to collect textBounds and size the view, and onDraw runs it
 * with a canvas to paint. The painting pass also stores the marker points in placePoints, which
 * findPlaceAt maps back to stops. setOrder and setPosition go through refresh, which drops
 * textBounds so the next measure lays out again.
 */
package su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.StringUtils;
import app.ui.ResourceUtils;
import app.ui.Logger;

import su.zenlebex.client305_MVGroupTechnologics.R;
import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.model.Place;
import su.zenlebex.client305_MVGroupTechnologics.util.GeoPoint;
import su.zenlebex.client305_MVGroupTechnologics.util.Point;

/**
 * Отображает маршрут заказа в текстовом виде.
 */

public class TextRouteView extends View implements RouteOrderSink {
    /**
     * Starts non-null, so the position marker logic can run before setPosition is first called;
     * setPosition with a null longitude or latitude clears it.
     */
    private GeoPoint position = new GeoPoint(53.273735, 56.8681171);
    private Order order = null;
    /**
     * Marker centres from the last painting pass, in route order, with the source first;
     * findPlaceAt reads them, and they stay empty until the first onDraw with a route.
     */
    private List <Point> placePoints = new ArrayList <Point>();
    /**
     * Holds the coordinates of the last touch-down, written by the touch listener set up in
     * initPaints; it can be passed to findPlaceAt.
     */
    public Point touchPoint = new Point();
    /**
     * Only gates the position marker at draw time; setShowPosition does not trigger a redraw by
     * itself.
     */
    private boolean showPosition = false;

    // Средства для рисования заметок
    Paint largeTextPaint;
    /**
     * Note paints draw stop names and text paints draw addresses; the large pair is used for the
     * source, the small pair for the via stops and the destination.
     */
    Paint largeNotePaint;
    Paint smallTextPaint;
    Paint smallNotePaint;

    /**
     * Union of every text block from the last layout pass; null means the layout must be
     * recomputed on the next measure.
     */
    Rect textBounds = null;
    /**
     * Measure specs from the last layout pass, compared in onMeasure to skip recomputing when
     * nothing changed; all four are null until the first measure.
     */
    Integer widthMode = null;
    Integer widthSize = null;
    Integer heightMode = null;
    Integer heightSize = null;

    private Context context;

    /**
     * Рисует блоки текста с переносом по словам
     */
    class TextBlockDrawer {
        /**
         * The canvas is null in bounds-only passes; drawTextLine touches it only when
         * calculateBounds is false.
         */
        private Canvas canvas;
        private Paint paint;

        public TextBlockDrawer(Canvas c, Paint p) {
            canvas = c;
            paint = p;
        }

        /**
         * Разбивает текст на несколько строк по заданной ширине
         */
        private List <String> splitIntoLines(String text, int lineWidth) {
            // Greedy wrapping: each word is appended while the joined line still fits, otherwise
            // the current line is emitted and a new one starts. Example: if "a b" fits but "a b c"
            // does not, "a b c" gives ["a b", "c"]. A single word wider than lineWidth is kept
            // whole.
            List <String> lines = new ArrayList <>();
            String line = "";
            // An empty or null text comes back as a one-element list holding that same value, so
            // callers can always read element 0.
            if (StringUtils.isEmpty(text)) {
                lines.add(text);
                return lines;
            }
            String[] words = text.split("\\s+");
            // Text with fewer than two words is returned as one line without measuring, even if it
            // is wider than lineWidth.
            if (words.length < 2) {
                lines.add(text);
                return lines;
            }
            line = words[0];
            String buf = "";
            boolean notAdded = false;
            for (int i = 1; i < words.length; i++) {
                buf = line + " " + words[i];
                notAdded = false;

                if (measureTextWidth(buf) > lineWidth) {
                    lines.add(line);
                    line = words[i];
                    notAdded = true;
                } else {
                    line = buf;
                }
            }
            // After the loop, buf equals line unless the last word wrapped. notAdded records that
            // wrap, in which case line holds just the last word, which still has to be added.
            if (notAdded) {
                lines.add(line);
            } else {
                lines.add(buf);
            }
            return lines;
        }

        private Rect drawTextLine(String line, int left, int top, boolean calculateBounds) {
            // The baseline is placed at three quarters of the line height below top; with a line
            // height of 40 the text is drawn at top + 30. The returned rect covers the full line
            // height and the measured text width.
            int lineHeight = getLineHeight();

            int textX = left;
            int textY = top + Math.round(lineHeight * 0.75f);
            if (!calculateBounds) {
                canvas.drawText(line, textX, textY, paint);
            }
            return new Rect(textX, top, left + measureTextWidth(line), top + lineHeight);
        }

        /**
         * Вычисляет размер строки текста для установленного шрифта
         *
         * @param text текст строки
         * @return размер строки в пикселах
         */
        private int measureTextWidth(String text) {
            return Math.round(paint.measureText(text));
        }

        /**
         * Рисует текст, разбивая его на строки по словам с учетом ограниченной ширины.
         *
         * @param text            текст
         * @param to              область вывода текста; используются левый верхний угол и ширина
         * @param breakedByLines  выводить ли строки после первой
         * @param calculateBounds только вычислить границы, ничего не рисуя
         * @return граничные значения блока текста
         */
        public Rect drawWrappedText(String text, Rect to, boolean breakedByLines, boolean calculateBounds) {
            List <String> lines = splitIntoLines(text, to.width());
            // An empty first line means there is nothing to draw, so a zero-size rect at the
            // top-left corner is returned.
            if (StringUtils.isEmpty(lines.get(0))) {
                return new Rect(to.left, to.top, to.left, to.top);
            }
            Rect bounds = drawTextLine(lines.get(0), to.left, to.top, calculateBounds);
            int topOffset = getLineHeight();

            // When breakedByLines is false, only the first wrapped line is drawn and counted in
            // the bounds.
            if (breakedByLines) {
                for (int i = 1; i < lines.size(); i++) {
                    if (StringUtils.isEmpty(lines.get(i))) {
                        break;
                    }
                    // Each further line goes one line height lower, and its rect is merged into
                    // the block's bounds.
                    bounds.union(drawTextLine(lines.get(i), to.left, to.top + topOffset, calculateBounds));
                    topOffset += getLineHeight();
                    if (lines.size() <= i + 1) {
                        break;
                    }
                }
            }
            return bounds;
        }

        /**
         * Возвращает интервал между строками
         *
         * @return количество пикселей
         */
        public int getLineHeight() {
            int mf = 1;
            // getFontMetricsInt(null) returns the font's recommended line spacing; 5 px are added
            // on top. A spacing of 35 gives a line height of 40.
            return Math.round(mf * paint.getFontMetricsInt(null) + 5f);
        }
    }

    public TextRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Painting pass: the null sizes make layoutAndDraw use the view's current width and height.
     */
    private void drawContent(Canvas canvas) {
        layoutAndDraw(canvas, null, null);
    }

    /**
     * A null canvas turns this into a measuring pass: textBounds is rebuilt but nothing is drawn
     * and placePoints keeps its old value. contentWidth and contentHeight override the view size;
     * null falls back to getWidth and getHeight.
     */
    private void layoutAndDraw(Canvas canvas, Integer contentWidth, Integer contentHeight) {
        // Маршрут не задан — выводить нечего
        if (order == null || !order.hasRoute()) {
            return;
        }

        boolean calculateBounds = (canvas == null);

        int width = contentWidth == null ? getWidth() : contentWidth;
        int height = contentHeight == null ? getHeight() : contentHeight;

        TextBlockDrawer textBlockDrawer = new TextBlockDrawer(canvas, largeNotePaint);
        TextBlockDrawer pointTextBlockDrawer = new TextBlockDrawer(canvas, largeTextPaint);
        TextBlockDrawer smallTextBlockDrawer = new TextBlockDrawer(canvas, smallNotePaint);
        TextBlockDrawer smallPointTextBlockDrawer = new TextBlockDrawer(canvas, smallTextPaint);

        // All spacing scales with the large note line height. With a line height of 40:
        // pointRadius is 10, smallPointRadius is 6, indent is round(20 + 10) = 30, textLeftOffset
        // is 10 and topSpacing is 14.
        float pointRadius = textBlockDrawer.getLineHeight() * 0.25f;
        float smallPointRadius = textBlockDrawer.getLineHeight() * 0.15f;
        int indent = Math.round(textBlockDrawer.getLineHeight() * 0.5f + pointRadius);
        int textLeftOffset = Math.round(pointRadius);
        int topSpacing = Math.round(textBlockDrawer.getLineHeight() * 0.35f);
        // A size of zero, as before the first layout, is treated as unbounded, so text wraps only
        // at Integer.MAX_VALUE.
        int right = width == 0 ? Integer.MAX_VALUE : width - indent;
        int bottom = height == 0 ? Integer.MAX_VALUE : height;

        // bounds is the space still free for text: its left stays at indent, and its top moves
        // down after each block.
        Rect bounds = new Rect(indent, 0, right, bottom);
        List <Point> routePoints = new ArrayList <>();
        // Starts as a zero-height rect over the marker column; every text block is merged into it,
        // and its bottom sets where the next block starts.
        textBounds = new Rect(0, 0, indent, 0);
        Place place = order.getSource();
        // The source always gets a marker, half a line below the top, whether or not it has any
        // text.
        routePoints.add(new Point(textLeftOffset, bounds.top + Math.round(textBlockDrawer.getLineHeight() * 0.5f)));
        // Название
        if (!StringUtils.isEmpty(place.getName())) {
            textBounds.union(textBlockDrawer.drawWrappedText(place.getName(), bounds, true, calculateBounds));
            bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
        }
        // Адрес
        if (!StringUtils.isEmpty(place.toString())) {
            textBounds.union(pointTextBlockDrawer.drawWrappedText(place.formatAddress(getContext()), bounds, true,
                calculateBounds));
            bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
        } else if (StringUtils.isEmpty(place.getName())) {
            String txt = getContext().getString(R.string.point_has_coordinates_only);
            textBounds.union(pointTextBlockDrawer.drawWrappedText(txt, bounds, true, calculateBounds));
            bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
        }

        bounds.set(bounds.left, bounds.top + topSpacing, bounds.right, bounds.bottom);
        List <Place> viaPlace = order.getViaPlaces();
        if (viaPlace != null && viaPlace.size() > 0) {
            for (int j = 0; j < viaPlace.size(); j++) {
                place = viaPlace.get(j);
                // Via stops with neither name nor address get no marker, no text and no spacing,
                // so they take no space at all.
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                    routePoints.add(
                        new Point(textLeftOffset, bounds.top + Math.round(smallTextBlockDrawer.getLineHeight() * 0.5f)));
                }
                // Название
                if (!StringUtils.isEmpty(place.getName())) {
                    textBounds.union(smallTextBlockDrawer.drawWrappedText(place.getName(), bounds, true, calculateBounds));
                    bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
                }
                // Адрес
                if (!StringUtils.isEmpty(place.toString())) {
                    textBounds.union(smallPointTextBlockDrawer.drawWrappedText(place.formatAddress(getContext()), bounds,
                        true, calculateBounds));
                    bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
                }
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                    bounds.set(bounds.left, bounds.top + topSpacing, bounds.right, bounds.bottom);
                }
            }
        }

        if (order.hasDestination()) {
            place = order.getDestination();
            // The destination gets a marker whenever hasDestination is true, even with no text;
            // its fallback string uses the large address paint, unlike its other text.
            routePoints.add(new Point(textLeftOffset, bounds.top + Math.round(smallTextBlockDrawer.getLineHeight() * 0.5f)));
            // Название
            if (!StringUtils.isEmpty(place.getName())) {
                textBounds.union(smallTextBlockDrawer.drawWrappedText(place.getName(), bounds, true, calculateBounds));
                bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
            }
            // Адрес
            if (!StringUtils.isEmpty(place.toString())) {
                textBounds.union(smallPointTextBlockDrawer.drawWrappedText(place.formatAddress(getContext()), bounds, true,
                    calculateBounds));
                bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
            } else if (StringUtils.isEmpty(place.getName())) {
                String txt = getContext().getString(R.string.point_has_coordinates_only);
                textBounds.union(pointTextBlockDrawer.drawWrappedText(txt, bounds, true, calculateBounds));
                bounds.set(bounds.left, textBounds.bottom, bounds.right, bounds.bottom);
            }
        }

        // Рисуем схему маршрута
        if (!calculateBounds) {
            if (routePoints.size() > 1) {
                Point topPoint = routePoints.get(0);
                Point botPoint = routePoints.get(routePoints.size() - 1);
                // Соединительная линия
                canvas.drawLine(topPoint.x, topPoint.y, botPoint.x, botPoint.y, largeTextPaint);
                // Three one-pixel lines side by side make the connector three pixels wide.
                canvas.drawLine(topPoint.x - 1, topPoint.y, botPoint.x - 1, botPoint.y, largeTextPaint);
                canvas.drawLine(topPoint.x + 1, topPoint.y, botPoint.x + 1, botPoint.y, largeTextPaint);
                // Стартовая точка
                canvas.drawCircle(topPoint.x, topPoint.y, pointRadius, largeTextPaint);
                // Точки остальных остановок
                routePoints.remove(0);
                for (Point rp : routePoints) {
                    canvas.drawCircle(rp.x, rp.y, smallPointRadius, largeTextPaint);
                }
                // Restores the source marker so that routePoints starts at the source again, for
                // the index lookups below and for findPlaceAt.
                routePoints.add(0, topPoint);
                // Отрисовка текущей позиции
                if (position != null) {
                    // The stops in route order: the source, as it always has a marker, then those
                    // that have a name or address. Indices found in this list are used as indices
                    // into routePoints below.
                    List <Place> controlSet = new ArrayList <>();
                    if (order.getSource() != null) {
                        controlSet.add(order.getSource());
                    }
                    if (viaPlace != null && viaPlace.size() > 0) {
                        for (Place p : viaPlace) {
                            if (p != null) {
                                if (!StringUtils.isEmpty(p.toString()) || !StringUtils.isEmpty(p.getName())) {
                                    controlSet.add(p);
                                }
                            }
                        }
                    }
                    if (order.getDestination() != null) {
                        if (!StringUtils.isEmpty(order.getDestination().toString()) || !StringUtils.isEmpty(order.getDestination().getName())) {
                            controlSet.add(order.getDestination());
                        }
                    }
                    // At least two stops are needed, because the marker is placed between the
                    // closest stop and a second one.
                    if (controlSet.size() > 1) {
                        if (position != null) {
                            List <Place> controlSetSorted = new ArrayList <>(controlSet);
                            // Sorts a copy, so controlSet keeps route order for the neighbour
                            // lookups while controlSetSorted gives nearness; ties compare as
                            // equal.
                            Collections.sort(controlSetSorted, new Comparator <Place>() {
                                public int comparePlaces(Place o1, Place o2) {
                                    double d1, d2;
                                    d1 = o1.distanceSquared(position);
                                    d2 = o2.distanceSquared(position);
                                    if (d1 == d2) {
                                        return 0;
                                    }
                                    return (d1 < d2) ? -1 : 1;
                                }

                                @Override
                                public int compare(Place lhs, Place rhs) {
                                    return comparePlaces(lhs, rhs);
                                }
                            });
                            Place closest = controlSetSorted.get(0);
                            int prevClosest;
                            int nextClosest;
                            // Route neighbours of the closest stop are looked up in controlSet and
                            // then turned into sorted indices, where a lower index means nearer to
                            // the position; -1 marks a missing neighbour.
                            int closestIndex = controlSet.indexOf(closest);
                            if (closestIndex > 0) {
                                Place p = controlSet.get(closestIndex - 1);
                                prevClosest = controlSetSorted.indexOf(p);
                            } else {
                                prevClosest = -1;
                            }
                            if (closestIndex < controlSet.size() - 1) {
                                Place n = controlSet.get(closestIndex + 1);
                                nextClosest = controlSetSorted.indexOf(n);
                            } else {
                                nextClosest = -1;
                            }
                            // Default when neither neighbour is found: the second nearest stop
                            // overall.
                            Place secondClosest = controlSetSorted.get(1);
                            // The second stop is the nearer of the closest stop's route
                            // neighbours, or the only one. The smaller sorted index is the nearer
                            // one.
                            if (prevClosest != -1 && nextClosest != -1) {
                                secondClosest = controlSetSorted.get(Math.min(prevClosest, nextClosest));
                            } else if (prevClosest == -1 && nextClosest != -1) {
                                secondClosest = controlSetSorted.get(nextClosest);
                            } else if (prevClosest != -1) {
                                secondClosest = controlSetSorted.get(prevClosest);
                            }

                            // Same index as closestIndex; it is used as an index into routePoints.
                            int fromIndex = controlSet.indexOf(closest);
                            Point fromPoint = null;
                            if (fromIndex > -1) {
                                fromPoint = routePoints.get(fromIndex);
                            }

                            if (showPosition) {
                                if (fromPoint != null) {
                                    double d = closest.distanceSquared(this.position);
                                    Logger.debug("TextRouteView", "Distance to closest place " + d);
                                    if (secondClosest != null) {
                                        double d2 = secondClosest.distanceSquared(this.position);
                                        Logger.debug("TextRouteView", "Distance to second closest place " + d2);
                                        Logger.debug("TextRouteView", "Closest place is " + controlSet.get(fromIndex).toString());
                                        int toIndex = controlSet.indexOf(secondClosest);
                                        if (toIndex != -1) {
                                            Logger.debug("TextRouteView", "Second closest place is " + controlSet.get(toIndex).toString());
                                            Point toPoint = routePoints.get(toIndex);
                                            // The position is placed along the segment in
                                            // proportion to squared distances. With d = 1 and d2 =
                                            // 3 it sits 25% of the way from the closest stop, so a
                                            // second marker 80 px lower gives dy = 20.
                                            double sum = d + d2;
                                            double distance = d * 100 / sum;
                                            Logger.debug("TextRouteView", "Distance in percent from closest place " + distance + "%");
                                            int dy = (int) Math.round((distance * (toPoint.y - fromPoint.y)) / 100);
                                            // The position dot uses the note paint with the small
                                            // radius, at the closest marker's x.
                                            canvas.drawCircle(fromPoint.x, fromPoint.y + dy, smallPointRadius, largeNotePaint);
                                        } else {
                                            Logger.debug("TextRouteView", "Second closest place does not exists");
                                        }
                                    } else {
                                        canvas.drawCircle(fromPoint.x, fromPoint.y, smallPointRadius, largeNotePaint);
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (routePoints.size() > 0) {
                // Единственная точка маршрута
                Point mp = routePoints.get(0);
                // A lone marker, when only the source was added, is drawn at the large radius with
                // no connecting line.
                canvas.drawCircle(mp.x, mp.y, pointRadius, largeTextPaint);
            }
            // Only painting passes reach here, so findPlaceAt sees the points from the last
            // onDraw.
            placePoints = routePoints;
        }
    }

    private void initPaints() {
        // The two large paints take the largeFontSize theme dimension and the two small paints
        // take baseFontSize; text paints use baseFontColor and note paints use noteFontColor.
        largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeTextPaint.setColor(ResourceUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        largeTextPaint.setTextSize(ResourceUtils.getThemeDimension(getContext(), R.attr.largeFontSize) * 1.0f);

        largeNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeNotePaint.setColor(ResourceUtils.resolveThemeColor(getContext(), R.attr.noteFontColor, true));
        largeNotePaint.setTextSize(ResourceUtils.getThemeDimension(getContext(), R.attr.largeFontSize) * 1.0f);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(ResourceUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        smallTextPaint.setTextSize(ResourceUtils.getThemeDimension(getContext(), R.attr.baseFontSize) * 1.0f);

        smallNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallNotePaint.setColor(ResourceUtils.resolveThemeColor(getContext(), R.attr.noteFontColor, true));
        smallNotePaint.setTextSize(ResourceUtils.getThemeDimension(getContext(), R.attr.baseFontSize) * 1.0f);

        setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the touch-down position is recorded; returning false leaves the event
                // unconsumed for other handlers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPoint.set((int) event.getX(), (int) event.getY());
                }
                return false;
            }
        });

        // In the layout editor a built-in sample order is loaded so the preview has content.
        if (isInEditMode()) {
            loadSampleOrder();
        }
    }

    @Override
    public void setPosition(Double lon, Double lat, Double h) {
        // A missing longitude or latitude clears the position, which stops the position dot from
        // being drawn.
        if (lon == null || lat == null) {
            position = null;
        } else {
            // The existing GeoPoint is updated in place; note that GeoPoint takes latitude before
            // longitude, the reverse of this method's parameters.
            if (position == null) {
                position = new GeoPoint(lat, lon, h);
            } else {
                position.set(lat, lon, h);
            }
        }
        refresh();
    }

    @Override
    public void refresh() {
        // Clearing textBounds makes the next onMeasure lay out again even if the measure specs are
        // unchanged; invalidate repaints and requestLayout asks for a new measure.
        textBounds = null;
        invalidate();
        requestLayout();
    }

    /**
     * Возвращает маршрутную точку, находящуюся в окрестности точки на экране
     *
     * @param at точка на экране
     * @return маршрутная точка
     */
    public Place findPlaceAt(final Point at) {
        // Returns null before the first painting pass or when the last pass had no route.
        if (placePoints == null || placePoints.size() == 0) {
            return null;
        }
        // Ищем точку, ближайшую к точке на экране
        List <Point> sortedList = new ArrayList <>(placePoints);
        // Sorts a copy so placePoints keeps route order for the index lookup below; the comparator
        // never returns 0, so equal distances keep no set order.
        Collections.sort(sortedList, new Comparator <Point>() {
            /**
             * Компаратор точек маршрута; сортировка по удаленности от экранной точки at
             *
             * @param o1 первая сравниваемая точка
             * @param o2 вторая сравниваемая точка
             * @return -1, если o1 ближе к at, чем o2; 1 в противном случае
             */
            public int comparePoints(Point o1, Point o2) {
                return (o1.distanceTo(at) < o2.distanceTo(at)) ? -1 : 1;
            }

            @Override
            public int compare(Point lhs, Point rhs) {
                return comparePoints(lhs, rhs);
            }
        });
        Point closest = sortedList.get(0);
        // Проверка наличия точки в окрестности точки экрана
        if (at.distanceTo(closest) < 1000) {
            int closestIndex = placePoints.indexOf(closest);
            if (closestIndex == 0) {
                // Index 0 is always the source, since layoutAndDraw adds its marker first.
                return (Place)order.getSource();
            } else if (order.hasViaPlaces()) {
                // Only via stops with a name or address have a marker.
                for (Place p : order.getViaPlaces()) {
                    // Short-circuiting means the index is only decremented for via stops that have
                    // a marker. Example: index 2 with via stops A (named), B (empty) and C (named)
                    // steps 1 at A, skips B, and reaches 0 at C.
                    if ((!StringUtils.isEmpty(p.getName()) || !StringUtils.isEmpty(p.toString())) && --closestIndex == 0) {
                        return p;
                    }
                }
            }
            // An index past all marked via stops maps to the destination.
            return (Place)order.getDestination();
        }
        return null;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    /**
     * The layout editor has no app theme setting, so a fixed style is returned there.
     */
    protected int getThemeId() {
        if (isInEditMode()) {
            return R.style.SkatTheme_Default;
        } else {
            return ResourceUtils.getThemeId(getContext());
        }
    }

    /**
     * Загружает пример заказа для версии времени разработки
     */
    public void loadSampleOrder() {
        Place place;
        // Sample route for the editor preview: two via stops have no name, so they show address
        // text only.
        Order o = new Order();
        place = new Place(52.39555, 55.748767);
        place.setName("Музей экологии и охраны природы");
        place.setStreet("Шамиля Усманова");
        place.setHouse("31/13");
        o.setSource(place);

        place = new Place(52.429633, 55.740521);
        place.setName("Электротехника в быту");
        place.setStreet("Холмогорова");
        place.setHouse("70");
        o.setDestination(place);

        List <Place> via = new ArrayList <>();
        place = new Place(53.213089, 56.872344);
        place.setStreet("Майская");
        place.setHouse("15");
        via.add(place);

        place = new Place(52.416501, 55.731484);
        place.setName("Велик");
        place.setStreet("Орджоникизде");
        place.setHouse("22");
        via.add(place);

        place = new Place(53.200055, 56.851623);
        place.setStreet("Оружейника Драгунова");
        place.setHouse("68");
        via.add(place);

        o.setViaPlaces(via);
        setOrder(o);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Same guard as in layoutAndDraw; without a route nothing is painted and placePoints is
        // left as it was.
        if (order == null || !order.hasRoute()) {
            return;
        }
        drawContent(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Обрабатываем спецификации заданных размеров
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // No cached layout or specs: layout runs as a measuring pass. EXACTLY and AT_MOST limit
        // wrapping to the given size; UNSPECIFIED passes null, which falls back to the view's
        // current size.
        if (textBounds == null || this.widthMode == null || this.widthSize == null || this.heightMode == null || this.heightSize == null) {
            layoutAndDraw(null,
                widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : null,
                heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ? heightSize : null);
            this.widthMode = widthMode;
            this.widthSize = widthSize;
            this.heightMode = heightMode;
            this.heightSize = heightSize;
        } else {
            // Если заданные параметры не изменились, то попусту морочить себе голову смыслона нет... :)
            boolean cond = this.widthMode == widthMode
                    && this.widthSize == widthSize
                    && this.heightMode == heightMode
                    && this.heightSize == heightSize;
            if (!cond) {
                layoutAndDraw(null,
                        widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : null,
                        heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ? heightSize : null);
                this.widthMode = widthMode;
                this.widthSize = widthSize;
                this.heightMode = heightMode;
                this.heightSize = heightSize;
            }
        }

        // Summing left and right adds the space to the left of the text once more at the right,
        // and top plus bottom does the same below. With no route, textBounds stays null and the
        // content size is 0.
        int w = textBounds != null ? textBounds.left + textBounds.right : 0;
        int h = textBounds != null ? textBounds.top + textBounds.bottom : 0;
        // Получаем собственные размеры:
        //  ширина
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                w = Math.min(widthSize, w);
            }
        } else {
            w = widthSize;
        }
        //  высота
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                h = Math.min(heightSize, h);
            }
        } else {
            h = heightSize;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public void setOrder(Order value) {
        // refresh makes the new order be measured and painted; passing null leaves the view empty.
        order = value;
        refresh();
    }

    public void setShowPosition(boolean showPosition) {
        // Takes effect on the next draw; no refresh is called here.
        this.showPosition = showPosition;
    }
}
