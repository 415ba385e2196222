package skat.connection;

import java.util.List;

import org.json.JSONObject;

import app.ui.RequestCallback;

import su.zenlebex.client305_MVGroupTechnologics.model.Server;
import su.zenlebex.client305_MVGroupTechnologics.service.SkatCommandListener;

/**
 * Интерфейс, описывающий  клиент, в наследовании которого нуждается
 * {@link SkatService} для работы.
 */
public interface SkatClient {
    /**
     * Отправить команду для сервера
     * @param command строка команды для отправки
     * @param params параметры команды, массив строк, если не нужно можно не указывать
     */
    void sendCommand(final String command, final String... params);
    /**
     * Узнать адрес сервера
     * @return объект с настройками на сервер
     */
    Server getServer();
    /**
     * Узнать - текущие сохронённые логин пароль
     * @return список из логина и пароля
     */
    List getCredentials();
    /**
     * Отключиться погасить соединение
     */
    void disconnect();
    /**
     * Начать соединение с сервером
     */
    void startConnecting();
    /**
     * Отправить данные
     * @param packet то, что нужно отправить на сервер
     */
    void sendPacket(String packet);
    /**
     * Задать логин пароль для соединения
     * @param login логин
     * @param password пароль
     */
    void setCredentials(String login, String password);
    /**
     * Перезагрузить соединение
     */
    void resetConnection();
    /**
     * Перезагрузить конфиг клиента
     * @return конфигурация перезагружена без ошибок
     */
    boolean reloadConfig();
    /**
     * Подключиться, если не подключены
     * @return всегда true
     */
    boolean connectIfNeeded();
    /**
     * Отправить команду с json для сервера
     * @param command строка команды
     * @param json json параметры команды
     * @param cb обработчик ответа
     */
    void sendJson(final String command, JSONObject json, RequestCallback cb);
    /**
     * Отправить команду с заквоченой строкой
     * @param command строка команды
     * @param json строка, которая будет заквочена
     * @param cb обработчик ответа
     */
    void sendQuoted(final String command, String json, RequestCallback cb);

    void setErrorListener(ErrorListener errorListener);

    void login();

    boolean isSecondServer();

    void setConnectionListener(SkatCommandListener commandListener);

    void sendNumber(String command, Number data, RequestCallback cb);

    /**
     * Сбросить счётчик неудачных подключений: сервер выдал сессию
     */
    void resetRetries();
}
