/*
 * Keeps a MySQL connection pool built from the plugin config and answers link and reward queries
 * against two tables. The linkcodes table holds one row per player uuid and serverId, and the
 * servers table holds one row per server sharing the database. The constructor builds the pool,
 * creates both tables and registers this server, so queries work only once that setup has run.
 * Each query borrows a pooled connection and closes it on return. With linkingMode set to
 * individual, its default, several checks see only this serverId's rows; any other value lets them
 * match every server. SQL errors are printed and not rethrown.
 */
package com.belvotro.discordlinkrewards.database;

import com.belvotro.discordlinkrewards.DiscordLinkRewards;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class DatabaseManager {
    private final DiscordLinkRewards plugin;
    /**
     * Null until setupDatabase builds the pool, and stays null if constructing the
     * HikariDataSource throws.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(DiscordLinkRewards plugin) {
        this.plugin = plugin;
        // Setup errors are logged inside setupDatabase, so the constructor itself does not throw
        // for them.
        this.setupDatabase();
    }

    private void setupDatabase() {
        try {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(
                    "jdbc:mysql://" + this.plugin.getConfig().getString("mysql.host") + ":" + this.plugin
                            .getConfig().getString("mysql.port") + "/" + this.plugin.getConfig()
                            .getString("mysql.database") + "?useSSL=false");
            config.setUsername(this.plugin.getConfig().getString("mysql.username"));
            config.setPassword(this.plugin.getConfig().getString("mysql.password"));
            // Timeouts are in milliseconds. The pool holds at most 10 connections and keeps 2
            // idle, retiring idle ones after 30 s. A caller waits up to 10 s for a connection
            // before failing. A connection held over 20 s is logged as a possible leak.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setIdleTimeout(30000L);
            config.setConnectionTimeout(10000L);
            config.setLeakDetectionThreshold(20000L);
            this.dataSource = new HikariDataSource(config);
            try (Connection connection = this.getConnection()) {
                // The key (uuid, serverId) allows one row per player per server. The 8-character
                // code column matches the codes made by generateLinkCode.
                PreparedStatement statement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS linkcodes (uuid VARCHAR(36), code VARCHAR(8), discordId VARCHAR(36), rewardsClaimed BOOLEAN DEFAULT FALSE, boosterClaimed BOOLEAN DEFAULT FALSE, serverId VARCHAR(36), PRIMARY KEY (uuid, serverId))");
                statement.execute();
                statement.close();
                // Every server that shares this database registers its serverId, so /servers can
                // list the servers still available to link.
                statement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS servers (serverId VARCHAR(36) PRIMARY KEY)");
                statement.execute();
                statement.close();
                // The primary key plus INSERT IGNORE turn a restart with the same serverId into a
                // no-op instead of an error.
                statement = connection.prepareStatement("INSERT IGNORE INTO servers (serverId) VALUES (?)");
                statement.setString(1, this.plugin.getConfig().getString("serverId"));
                statement.execute();
                statement.close();
            }
            this.plugin.getLogger().info("MySQL database setup completed successfully.");
        } catch (Exception e) {
            // Any failure, such as an unreachable host, is only logged, so the plugin keeps
            // running and later queries fail or fall back.
            this.plugin.getLogger().severe("Error setting up MySQL database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * IllegalStateException is unchecked and not an SQLException, so it passes through the
     * SQLException handlers of the query methods and reaches their callers.
     */
    public Connection getConnection() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("Database connection pool is not initialized.");
        }
        return this.dataSource.getConnection();
    }

    /**
     * A second call, or a call after the pool failed to build, does nothing.
     */
    public void closeDatabase() {
        if (this.dataSource != null && !this.dataSource.isClosed()) {
            this.dataSource.close();
        }
    }

    /**
     * This ignores linkingMode and serverId. It returns the discordId of some linked row for this
     * uuid on any server, or null when there is no such row or an error occurs.
     */
    public String getDiscordIdByUuid(UUID uuid) {
        String discordId = null;
        String query = "SELECT discordId FROM linkcodes WHERE uuid = ? AND discordId IS NOT NULL";

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    discordId = rs.getString("discordId");
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return discordId;
    }

    /**
     * Lists registered servers that have no linkcodes row for this discordId, joined by a comma
     * and space. For example, servers a, b and c with a link only on b give "a, c". It returns an
     * empty string when none match or on error.
     */
    public String getAvailableServers(String discordId) {
        StringBuilder availableServers = new StringBuilder();
        String query = "SELECT DISTINCT serverId FROM servers WHERE serverId NOT IN (SELECT serverId FROM linkcodes WHERE discordId = ?)";

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, discordId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String serverId = rs.getString("serverId");
                    if (serverId != null) {
                        availableServers.append(serverId).append(", ");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Drops the trailing separator, so "a, c, " becomes "a, c".
        return availableServers.length() > 0 ? availableServers.substring(0, availableServers.length() - 2) : "";
    }

    /**
     * Linked means a row with a non-null discordId. Rows from generateLinkCode start without one,
     * so a pending code does not count as linked.
     */
    public boolean isAccountLinked(UUID uuid) {
        String query = "SELECT discordId FROM linkcodes WHERE uuid = ? AND discordId IS NOT NULL";
        String linkingMode = this.plugin.getConfig().getString("linkingMode", "individual");

        if ("individual".equalsIgnoreCase(linkingMode)) {
            query = query + " AND serverId = ?";
        }

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, uuid.toString());
            // Must repeat the condition above so the placeholder count matches the query text.
            if ("individual".equalsIgnoreCase(linkingMode)) {
                ps.setString(2, this.plugin.getConfig().getString("serverId"));
            }

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns "None" when nothing matches, unlike getAvailableServers, which returns an empty
     * string.
     */
    public String getLinkedServers(String discordId) {
        StringBuilder servers = new StringBuilder();
        String query = "SELECT DISTINCT serverId FROM linkcodes WHERE discordId = ?";

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, discordId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String serverId = rs.getString("serverId");
                    if (serverId != null) {
                        servers.append(serverId).append(", ");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return servers.length() > 0 ? servers.substring(0, servers.length() - 2) : "None";
    }

    public String generateLinkCode(UUID uuid) {
        // A random UUID's string starts with eight hex digits before its first hyphen, so the code
        // is eight hex characters.
        String code = UUID.randomUUID().toString().substring(0, 8);
        // For the same player and server the duplicate key replaces only the code, leaving
        // discordId and the claim flags as they were.
        String query = "INSERT INTO linkcodes (uuid, code, rewardsClaimed, serverId) VALUES (?, ?, FALSE, ?) ON DUPLICATE KEY UPDATE code = ?";
        String linkingMode = this.plugin.getConfig().getString("linkingMode", "individual");

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, uuid.toString());
            ps.setString(2, code);

            String serverId = this.plugin.getConfig().getString("serverId");
            // The IllegalArgumentException is not an SQLException, so it propagates to the caller
            // after the connection closes.
            if (serverId == null) {
                this.plugin.getLogger().severe("Server ID is null! Check your configuration.");
                throw new IllegalArgumentException("Server ID cannot be null.");
            }

            ps.setString(3, serverId);
            ps.setString(4, code);
            ps.executeUpdate();
            this.plugin.getLogger()
                    .info("Generated link code for UUID: " + uuid + " with serverId: " + serverId);
        } catch (SQLException e) {
            // On an SQL error the trace is printed and the generated code is still returned.
            e.printStackTrace();
        }

        return code;
    }

    /**
     * In individual mode only this server's claim counts. In any other mode a claim recorded on
     * any server counts.
     */
    public boolean hasClaimedDefaultRewards(UUID uuid) {
        String query = "SELECT rewardsClaimed FROM linkcodes WHERE uuid = ? AND rewardsClaimed = TRUE";
        String linkingMode = this.plugin.getConfig().getString("linkingMode", "individual");

        if ("individual".equalsIgnoreCase(linkingMode)) {
            query = query + " AND serverId = ?";
        }

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, uuid.toString());
            if ("individual".equalsIgnoreCase(linkingMode)) {
                ps.setString(2, this.plugin.getConfig().getString("serverId"));
            }

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This overload ignores linkingMode and counts a claim on any server linked to the discordId.
     */
    public boolean hasClaimedDefaultRewards(String discordId) {
        String query = "SELECT rewardsClaimed FROM linkcodes WHERE discordId = ? AND rewardsClaimed = TRUE";

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, discordId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Outside individual mode the flag is set on every row of this uuid across all servers. When
     * no row matches, nothing changes and no error is raised.
     */
    public void markDefaultRewardClaimed(UUID uuid) {
        String query = "UPDATE linkcodes SET rewardsClaimed = TRUE WHERE uuid = ?";
        String linkingMode = this.plugin.getConfig().getString("linkingMode", "individual");

        if ("individual".equalsIgnoreCase(linkingMode)) {
            query = query + " AND serverId = ?";
        }

        try (Connection connection = this.getConnection(); PreparedStatement ps = connection
                .prepareStatement(query)) {

            ps.setString(1, uuid.toString());
            if ("individual".equalsIgnoreCase(linkingMode)) {
                ps.setString(2, this.plugin.getConfig().getString("serverId"));
            }

            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
