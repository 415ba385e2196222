package su.zenlebex.client305_MVGroupTechnologics.ui.widgets.route;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;
import su.zenlebex.client305_MVGroupTechnologics.util.GeoPoint;

/**
 * Исполнитель, который может отображать заказ и поддерживать прогресс его отработки
 */

public interface RouteOrderSink {
	/**
	 * Longitude comes before latitude here. In TextRouteView a null longitude or latitude clears
	 * the position.
	 */
	void setPosition(Double lon, Double lat, Double h);
	void refresh();
	GeoPoint getPosition();
	void setOrder(Order order);
}
